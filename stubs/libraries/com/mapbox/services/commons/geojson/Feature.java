/* Stand-in for Mapbox Java services' Feature (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.services.commons.geojson;

public class Feature {
    private final Geometry geometry;

    private Feature(Geometry geometry) {
        this.geometry = geometry;
    }

    public static Feature fromGeometry(Geometry geometry) {
        return new Feature(geometry);
    }
}
