/*
 * Records whether Wi-Fi is connected and whether it is on, each as a nullable Boolean, along with
 * a reason string and a TimedTuple timestamp.
 */
package com.talvario.drivewell.service;

import com.google.gson.annotations.SerializedName;

public class WiFiInfoTuple extends TimedTuple {
    public final String reason;
    /**
     * SerializedName fixes these Gson JSON keys, so renaming the fields leaves the output
     * unchanged, while reason's key follows its field name.
     */
    @SerializedName("isConnected") public final Boolean isConnected;
    @SerializedName("isOn") public final Boolean isOn;

    public WiFiInfoTuple(TimestampSource ts, String reason, Boolean isConnected, Boolean isOn) {
        super(ts);
        this.reason = reason;
        this.isConnected = isConnected;
        this.isOn = isOn;
    }

    @Override
    public String toString() {
        return "WiFiInfoTuple{" +
                "reason='" + reason + '\'' +
                ", isConnected=" + isConnected +
                ", isOn=" + isOn +
                "} " + super.toString();
    }
}
