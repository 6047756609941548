/* Stand-in for Mapbox Java services' MultiLineString (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.services.commons.geojson;

import com.mapbox.services.commons.models.Position;

import java.util.List;

public class MultiLineString implements Geometry {
    private final List<List<Position>> coordinates;

    private MultiLineString(List<List<Position>> coordinates) {
        this.coordinates = coordinates;
    }

    public static MultiLineString fromCoordinates(List<List<Position>> coordinates) {
        return new MultiLineString(coordinates);
    }
}
