package com.talvario.drivewell.model.types;

/**
 * Progress of linking a tag to a vehicle.
 */
public interface VehicleTagLinkingListener {
    void onTagLinkingFailed(long vehicleId, String mac, VehicleTagLinkingError error);

    void onTagLinkingConfirm(String mac, boolean beep, boolean blink);

    void onTagLinkingComplete(long vehicleId, String mac);
}
