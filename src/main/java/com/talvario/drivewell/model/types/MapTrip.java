package com.talvario.drivewell.model.types;

/**
 * Base of the map data read for a trip.
 */
public class MapTrip {
    public final BoundingBox boundingBox;

    public MapTrip(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }
}
