package com.talvario.drivewell.model.types;

/**
 * The last known location of a vehicle's tag.
 */
public class VehicleLocation {
    public String tagMacAddress;
    public boolean connected;
    public Location location;

    /**
     * Where and when (epoch milliseconds) the tag was last seen.
     */
    public static class Location {
        public double lat;
        public double lon;
        public long epoch;
    }
}
