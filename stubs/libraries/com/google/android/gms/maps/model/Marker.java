/* Stand-in for Google Maps' Marker (see com.google.android.gms.maps.SupportMapFragment). */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final java.util.function.Consumer<Marker> infoWindow;
    private final java.util.function.Consumer<Marker> remover;

    public Marker(MarkerOptions options, java.util.function.Consumer<Marker> infoWindow,
            java.util.function.Consumer<Marker> remover) {
        this.options = options;
        this.infoWindow = infoWindow;
        this.remover = remover;
    }

    /**
     * Reads the options live, so later edits to them show here, unlike the library.
     */
    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }

    public void remove() {
        remover.accept(this);
    }
}
