/*
 * Records one Wi-Fi scan result for JSON output through Gson, keeping the SSID and BSSID only
 * after passing each through StringUtils.hash and then getShortenedString. isConnected is stored
 * as null instead of false, so Gson, which skips nulls by default, leaves it out for networks that
 * are not connected. toString prints the fields only while BackoffRandom.isEnabled() returns true.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.BackoffRandom;
import com.google.gson.annotations.SerializedName;

public class WiFiScan {
    private static final String TAG = "WIFIScan";
    final int frequency;
    final int level;
    final long age;
    final Boolean isConnected;
    @SerializedName("ssid")
    final String SSID;
    @SerializedName("bssid")
    final String BSSID;


    public WiFiScan(String bSSID, int Level, String ssid, int freq, long createAge, boolean isConnected) {
        this.BSSID = bSSID == null ? null : StringUtils.getShortenedString(StringUtils.hash(bSSID));

        this.level = Level;
        this.SSID = ssid == null ? null : StringUtils.getShortenedString(StringUtils.hash(ssid));
        this.frequency = freq;
        this.age = createAge;
        this.isConnected = isConnected ? true : null;
    }

    @Override
    public String toString() {
        if (BackoffRandom.isEnabled()) {
            return "[BSSID:" + BSSID + ", SSID:" + SSID + ", level:" + level + ", freq:" + frequency + ", age:" + age + ", isConnected:" + isConnected + "]";
        } else {
            return "[WiFiScan]";
        }

    }
}
