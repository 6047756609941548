/*
 * Written with GsonHelper's Gson, deviceId goes out as device_id.
 */
package com.talvario.drivewell.model.types;

/**
 * Body of deauthorize_device.
 */
public class DeauthorizeDeviceRequest {
    public String deviceId;

    public DeauthorizeDeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }
}
