/*
 * Vehicle fields for the legacy add and update calls, all of them strings that the constructor
 * sets in declaration order.
 */
package com.talvario.drivewell.model.types;

/**
 * Body of the legacy add_vehicle and update_vehicle.
 */
public class UpsertVehicleV1Request {
    public String tagMacAddress;
    public String nickname;
    public String vin;
    public String registration;

    /**
     * Stores each argument as given, without checks.
     */
    public UpsertVehicleV1Request(String tagMacAddress, String nickname, String vin, String registration) {
        this.tagMacAddress = tagMacAddress;
        this.nickname = nickname;
        this.vin = vin;
        this.registration = registration;
    }
}
