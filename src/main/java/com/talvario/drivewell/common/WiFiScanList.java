/*
 * Builds a snapshot of nearby Wi-Fi access points from an Android scan. The constructor sorts the
 * results strongest first and keeps at most maxAps of them as WiFiScan entries. Each entry carries
 * its age and whether it is the connected network. The total count seen is recorded, and toString
 * renders that count with the kept entries.
 */
package com.talvario.drivewell.common;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiScanList {
    private static final String TAG = "WiFiScanList";

    /**
     * Size of the full scan, taken before the maxAps cut.
     */
    int totalNearbyAp;

    List<WiFiScan> wifiList = new ArrayList<WiFiScan>();
    public WiFiScanList(List<ScanResult> scanResult, WifiInfo wifiInfo, int maxAps) {
        totalNearbyAp = scanResult.size();

        // ScanResult.timestamp counts microseconds since boot, so uptime is scaled to the same
        // unit.
        long currTime = SystemClock.elapsedRealtime() * 1000L;// in microseconds

        // sort in order of signal strength
        Collections.sort(scanResult, new Comparator<ScanResult>() {
            // Level is signal strength in dBm, so rhs minus lhs places -40 ahead of -70.
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                // make the 'greater' ScanResult come first, so we get descending order
                return rhs.level - lhs.level;
            }
        });

        for (int i = 0; i < maxAps && i < scanResult.size(); ++i) {
            ScanResult sr = scanResult.get(i);

            long ageInMillis = 0;
            // timestamp is read only on API 17 and up; on older platforms the age stays 0.
            // Example: an uptime of 5,000 ms becomes 5,000,000 µs, and a timestamp of 4,200,000 µs
            // yields an age of 800 ms.
            if (Build.VERSION.SDK_INT > 16) {
                long ageInMicros = (currTime - sr.timestamp);
                ageInMillis = ageInMicros / 1000L;
            }

            // The entry is marked connected only when a BSSID is known and matches this result's
            // BSSID.
            boolean connected = false;
            if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                 connected = wifiInfo.getBSSID().equals(sr.BSSID);
            }
            WiFiScan wifiScan = new WiFiScan(sr.BSSID, sr.level, sr.SSID, sr.frequency, ageInMillis, connected);

            wifiList.add(wifiScan);
        }
    }

    @Override
    public String toString() {
        String s = "[total_nearby_ap:" + totalNearbyAp + ", ";
        for (WiFiScan wifi: wifiList) {
            s += wifi.toString();
        }
        s += "]";
        return s;
    }
}
