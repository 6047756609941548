/*
 * Map data for an unscored trip: the bounding box goes to MapTrip, and the raw locations and
 * polyline points are stored as the given lists.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.SimpleLocation;

import java.util.List;

public class MapUnscoredTrip extends MapTrip {
    public final List<SimpleLocation> locations;
    public final List<LatLng> points;

    public MapUnscoredTrip(BoundingBox bbox, List<SimpleLocation> locations, List<LatLng> points) {
        super(bbox);
        this.locations = locations;
        this.points = points;
    }
}
