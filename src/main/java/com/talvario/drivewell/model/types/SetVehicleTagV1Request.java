/*
 * Deprecated request pairing a vehicle id with a tag MAC; the fields are package-private and
 * final, so only code in this package reads them directly.
 */
package com.talvario.drivewell.model.types;

@Deprecated
public class SetVehicleTagV1Request {
    final long vehicleId;
    final String tagMacAddress;

    public SetVehicleTagV1Request(long vehicleId, String tagMacAddress) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV1Request{" +
                "vehicleId=" + vehicleId +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                '}';
    }


}
