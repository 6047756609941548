/* Stand-in for Mapbox Java services' FeatureCollection (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.services.commons.geojson;

import java.util.Arrays;
import java.util.List;

public class FeatureCollection {
    private final List<Feature> features;

    private FeatureCollection(List<Feature> features) {
        this.features = features;
    }

    public static FeatureCollection fromFeatures(Feature[] features) {
        return new FeatureCollection(Arrays.asList(features));
    }
}
