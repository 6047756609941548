package com.talvario.drivewell.model.types;

/**
 * A vehicle as the legacy vehicle calls return it.
 */
public class VehicleV1 {
    public long vehicleId;
    public String nickname;
    public String registration;
    public String tagMacAddress;
}
