/* Stand-in for Mapbox's LatLngBounds (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double north;
    private final double east;
    private final double south;
    private final double west;

    LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    /** True when the bounds have no width or no height. */
    public boolean isEmptySpan() {
        return north == south || east == west;
    }

    /** The larger of the two sides, in degrees. */
    double getSpan() {
        return Math.max(north - south, east - west);
    }

    public static final class Builder {
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private int count;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count < 2) {
                throw new IllegalStateException("Cannot create a LatLngBounds from fewer than two points");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }

    /** Zoom at which the bounds' larger side spans about one 512-pixel tile. */
    public double getZoom() {
        double span = getSpan();
        return span <= 0 ? 20 : Math.max(0, Math.min(20, Math.log(360 / span) / Math.log(2)));
    }
}
