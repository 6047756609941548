/*
 * Records a Wi-Fi status snapshot with a free-form reason and the connected and enabled flags,
 * timestamped at creation. The flags are boxed and may be null, which Gson omits by default when
 * serializing.
 */
package com.talvario.drivewell.service.tuple;

import com.google.gson.annotations.SerializedName;

public class WiFiInfoTuple extends Tuple {
    public final String reason;
    /**
     * Keeps the JSON key fixed even if the field is renamed.
     */
    @SerializedName("isConnected")
    public final Boolean isConnected; // true -> is connected to wifi network
    @SerializedName("isOn")
    public final Boolean isOn; // true -> wifi is enabled

    public WiFiInfoTuple(String reason, Boolean isConnected, Boolean isOn) {
        this.reason = reason;
        this.isConnected = isConnected;
        this.isOn = isOn;
    }

    @Override
    public String toString() {
        // Tuple does not override toString, so the suffix is Object's class-name-and-hash form
        // rather than ts.
        return "WiFiInfoTuple{" +
                "reason='" + reason + '\'' +
                ", isConnected=" + isConnected +
                ", isOn=" + isOn +
                "} " + super.toString();
    }
}
