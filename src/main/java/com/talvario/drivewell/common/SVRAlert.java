/*
 * Wraps a stolen-vehicle alert for one tag, created from a timestamp and tag MAC, and keeps the
 * latest location reported for it. The constructor adds one Alert, and every accessor reads index
 * 0. A transient set remembers which other tags are alerting at the same time, so a repeat can be
 * told apart from a new alert.
 */
package com.talvario.drivewell.common;

import android.location.Location;

import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a stolen vehicle report that is queued up for upload to the server.
 */
public class SVRAlert {

    private static final String TAG = "SVRAlert";
    class Alert {
        final long phoneTs;
        final String tagMacAddress;
        List<StolenVehicleLocation> locations;

        public Alert(long ts, String macAddress) {
            // Integer division by 1000 turns a millisecond timestamp into seconds; 1,234,567
            // becomes 1,234.
            phoneTs = ts / 1000;
            tagMacAddress = macAddress;
            locations = new ArrayList<StolenVehicleLocation>();
        }

        /**
         * Through this method the list never holds more than one entry: the first call appends,
         * and each later call replaces it, so after fixes A and then B the list is [B].
         */
        void setLocation(final Location location) {
            StolenVehicleLocation loc = new StolenVehicleLocation(location);
            if (locations.size() == 1) {
                // keep only the latest location
                locations.set(0, loc);
            } else {
                locations.add(loc);
            }
        }
    }

    class StolenVehicleLocation {
        final long ts; //seconds UTC
        final float lat;
        final float lon;
        final float acc;
        final float sp;

        /**
         * Location time is truncated to whole seconds, and the coordinates are cast to float.
         */
        StolenVehicleLocation(Location l) {
            ts = l.getTime() / 1000;
            lat = (float)l.getLatitude();
            lon = (float)l.getLongitude();
            acc = l.getAccuracy();
            sp = l.getSpeed();
        }

        @Override
        public String toString() {
            return "StolenVehicleLocation{" +
                    "ts=" + ts +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", acc=" + acc +
                    ", sp=" + sp +
                    '}';
        }
    }

    List<Alert> alerts = new ArrayList<Alert>();

    /**
     * transient: not uploaded to the server.
     */
    transient Set<String> concurrentAlertingTags;

    public SVRAlert(long ts, String tagMacAddress) {
        Alert a = new Alert(ts, tagMacAddress);
        alerts.add(a);
    }

    /**
     * @return true if we were not already tracking that tag (this is a new alert)
     */
    public boolean addConcurrentAlertingTag(String address) {
        // The set is created on first use.
        if (concurrentAlertingTags == null) {
            concurrentAlertingTags = new HashSet<>();
        }
        if (concurrentAlertingTags.contains(address)) {
            return false;
        } else {
            concurrentAlertingTags.add(address);
            return true;
        }
    }

    public void setLocation(final Location location) {
        // A null location is logged and dropped, leaving any stored location in place.
        if (location == null) {
            CLog.i(TAG, "setLocation: ignoring null location");
            return;
        }
        alerts.get(0).setLocation(location);
    }

    @Override
    public String toString() {
        Alert a = alerts.get(0);
        return "SVRAlert{" +
                "phoneTs=" + a.phoneTs +
                ", tagMacAddress='" + a.tagMacAddress + '\'' +
                ", locations=" + a.locations +
                '}';
    }

    public String getAddress() {
        return alerts.get(0).tagMacAddress;
    }
}
