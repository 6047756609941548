/* Stand-in for Mapbox's style Source (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
