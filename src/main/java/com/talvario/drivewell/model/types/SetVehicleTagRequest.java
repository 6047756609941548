/*
 * Request tying a tag MAC to a vehicle by its short id, with a challenge string alongside.
 */
package com.talvario.drivewell.model.types;

public class SetVehicleTagRequest {

    /**
     * Boxed Long, so it may be null; toString prints it quoted, e.g. shortVehicleId='12'.
     */
    public final Long shortVehicleId;
    public final String tagMacAddress;
    public final String challenge;

    public SetVehicleTagRequest(Long shortVehicleId, String tagMacAddress, String challenge) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV2Request{" +
                "shortVehicleId='" + shortVehicleId + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", challenge='" + challenge + '\'' +
                '}';
    }
}
