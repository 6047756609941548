/*
 * Builds a list of WiFiScan entries from one Android scan. It records how many access points were
 * seen, sorts the results strongest first, and keeps at most num of them, each with its age in
 * seconds and whether the device is connected to it. Collections.sort works in place, so the
 * caller's scanResults list is reordered too.
 */
package com.talvario.drivewell.service.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WiFiScanList {
    private static final String TAG = "WiFiScanList";

    int totalNearbyAp;
    List<WiFiScan> wifiList = new ArrayList<WiFiScan> ();

    public WiFiScanList(List<ScanResult> scanResults, WifiInfo wifiInfo, int num) {
        totalNearbyAp = scanResults.size();

        long current_time;
        long result_timestamp;
        long time_difference;

        // elapsedRealtime is in milliseconds since boot, and multiplying by 1000 puts it on the
        // same microsecond scale as ScanResult.timestamp.
        current_time = SystemClock.elapsedRealtime() * 1000; // in micros - to keep precision
        // sort by descending signal level
        Collections.sort(scanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Comparing o1 at -70 dBm with o2 at -40 dBm returns -40 - (-70) = 30, which is
                // positive, so the weaker o1 sorts after o2.
                return o2.level - o1.level;
            }
        });

        // A num larger than the number of results simply takes every result.
        for (int i=0;i< num && i < scanResults.size();i++) {
            ScanResult result = scanResults.get(i);

            // ScanResult.timestamp exists only from API 17, so older devices report an age of 0.
            if (Build.VERSION.SDK_INT > 16) {
                result_timestamp = result.timestamp;
                // For example, a clock of 5,000 ms gives 5,000,000 µs; minus a timestamp of
                // 2,000,000 µs this is 3,000,000 µs, which becomes 3 s after the division below.
                time_difference = (long) (current_time - result_timestamp);
                //This difference converted to seconds
                time_difference = time_difference / 1000000L;
            } else {
                time_difference = 0;
            }

            // check if connected to this AP
            boolean connected = wifiInfo != null && wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(result.BSSID);
            // The connected check compares raw BSSIDs before WiFiScan hashes them.
            WiFiScan wifiScan = new WiFiScan(result.BSSID, result.level,
                    result.SSID, result.frequency, time_difference, connected);
            wifiList.add(wifiScan);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[total_nearby_ap:").append(totalNearbyAp).append(", ");
        Iterator<WiFiScan> it = wifiList.iterator();
        // Entries are appended back to back with no separator between them.
        while (it.hasNext()) {
            sb.append(it.next().toString());
        }
        sb.append("]");
        return sb.toString();
    }
}
