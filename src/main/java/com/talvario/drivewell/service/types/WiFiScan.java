/*
 * Holds one Wi-Fi access point observation, with the BSSID and SSID replaced by a shortened hash
 * in the constructor so the raw identifiers are never kept in the fields. Gson serializes these
 * two fields as bssid and ssid through the annotations, and the other fields under their own
 * names.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.google.gson.annotations.SerializedName;

public class WiFiScan {

    private static final String TAG = "WIFIScan";

    @SerializedName("bssid")
    final String BSSID;

    final int level;

    @SerializedName("ssid")
    final String SSID;

    final int frequency;

    final long age;

    /**
     * Boxed so that an access point the device is not connected to can be stored as null instead
     * of false.
     */
    final Boolean isConnected;

    public WiFiScan(String BSSID, int level, String SSID, int frequency, long age, boolean connected) {

        // hash BSSID
        if (BSSID != null) {
            this.BSSID = StringUtils.getShortenedString(StringUtils.hash(BSSID));
        } else {
            this.BSSID = null;
        }
        this.level = level;
        // hash SSID
        if (SSID != null) {
            this.SSID = StringUtils.getShortenedString(StringUtils.hash(SSID));
        } else {
            this.SSID = null;
        }
        this.frequency = frequency;
        this.age = age;

        // Only true is kept, while false becomes null, which Gson leaves out of its JSON by
        // default.
        isConnected = (connected == true) ? true : null;
    }

    // BSSID and SSID are already hashed
    @Override
    public String toString() {

        // With telematics logging off, every scan prints the same fixed placeholder and no field
        // values.
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[BSSID:").append(BSSID);
            sb.append(", SSID:").append(SSID);
            sb.append(", level:").append(level);
            sb.append(", freq:").append(frequency);
            sb.append(", age:").append(age);
            sb.append(", isConnected:").append(isConnected);
            sb.append("]");
            return sb.toString();
        } else {
            return "[WiFiScan]";
        }

    }
}
