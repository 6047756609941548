/*
 * Request body holding a tag MAC together with a vehicle's nickname, registration and VIN.
 */
package com.talvario.drivewell.model.types;

public class UpsertVehicleRequest {
    public final String tagMacAddress;
    public final String nickname;
    public final String registration;
    public final String vin;

    /**
     * Parameter order is mac, nickname, vin, registration, unlike the field order, so swapped
     * positional String arguments still compile; toString leaves vin out.
     */
    public UpsertVehicleRequest(String tagMacAddress, String nickname, String vin, String registration) {
        this.tagMacAddress = tagMacAddress;
        this.nickname = nickname;
        this.registration = registration;
        this.vin = vin;
    }

    @Override
    public String toString() {
        return "UpsertVehicleRequest{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
