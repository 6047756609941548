/*
 * Wraps beacon alerts from a tag in a list, though the constructor adds exactly one Alert and both
 * toString and getAddress read index 0. Each Alert stores the phone time in seconds, the tag
 * address, the beacon type, and a list holding the location when one was given.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for SVR Alert
 */
public class SvrAlert {
    private static final String TAG = "SvrAlert";
    private List<Alert> alerts = new ArrayList<>();

    // private class for holding a beacon alert with an optional location
    private class Alert {
        final long phoneTs;
        final String tagMacAddress;
        List<SvrLocation> locations;
        SvrBeaconType beaconType; // parked or active

        public Alert(long phoneTs, String tagMacAddress, Location location, SvrBeaconType beaconType) {
            // Integer division by 1000 turns 1700999 ms into 1700 s.
            this.phoneTs = phoneTs / 1000; // millisec to sec
            this.tagMacAddress = tagMacAddress;
            this.locations = new ArrayList<>();
            // With no location, the list stays empty rather than null.
            if (location != null) {
                this.locations.add(new SvrLocation(location));
            }
            this.beaconType = beaconType;
        }

    }

    public SvrAlert(long phoneTs, String tagMacAddress, Location location, SvrBeaconType beaconType) {
        alerts.add(new Alert(phoneTs, tagMacAddress, location, beaconType));
    }

    @Override
    public String toString() {
        // The constructor always adds one alert, so index 0 is present.
        Alert a = alerts.get(0);
        return "SvrAlert{" +
                "phoneTs=" + a.phoneTs +
                ", tagMacAddress='" + a.tagMacAddress +
                ", locations=" + a.locations +
                ", beaconType=" + a.beaconType +
                '}';
    }

    public String getAddress() {
        return alerts.get(0).tagMacAddress;
    }
}
