/*
 * Holds one panic event: the phone timestamp, tag MAC address, tag connection number and trip
 * number, all fixed at construction, plus a user action and a list of locations that can be set
 * later. Locations arrive as Location tuples and are converted to compact PanicLocation entries,
 * whose toString hides coordinates unless location logging is enabled.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.List;

public class PanicAlert {

    private final static String TAG = "PanicAlert";

    public enum UserAction {
        suppress, confirm
    }

    public static final int SEND_ERROR = -1;
    public static final int SEND_OK  = 1;

    public static final int START = 0;           // panic start
    public static final int TEST_ACTIVATE = 2;   // panic test activate
    public static final int END  = 3;            // panic ended

    public static final int START_DELAYED  = 4;  // start message delayed

    private final long phoneTs;
    private final String tagMacAddress;
    private final int tagConnectionNumber;
    private final int tripNumber;
    private UserAction userAction;
    private List<PanicLocation> locations;

    /**
     * Non-static inner class; ts is location.epoch divided by 1000 with integer truncation, so
     * 1500 becomes 1, and lat and lon are narrowed to float.
     */
    class PanicLocation {
        final long ts;
        final float lat;
        final float lon;
        final float acc;
        final float sp;

        PanicLocation(Location location) {
            this.ts = location.epoch / 1000;
            this.lat = (float) location.lat;
            this.lon = (float) location.lon;
            this.acc = location.acc;
            this.sp = location.sp;
        }

        @Override
        public String toString() {
            return "PanicLocation" +
                    "{" +
                    "ts=" + ts +
                    ", lat=" + (AppConfiguration.isLocationLoggingEnabled()?lat:"X") +
                    ", lon=" + (AppConfiguration.isLocationLoggingEnabled()?lon:"X") +
                    ", sp=" + sp +
                    ", acc=" + acc +
                    '}';
        }
    }

    public PanicAlert(long phoneTs, String tagMacAddress, int tagConnectionNumber, int tripNumber) {
        this.phoneTs = phoneTs;
        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.tripNumber = tripNumber;
    }

    public void setUserAction(UserAction action) {
        // Logs and assigns only when the action changes, so repeated calls with the same value
        // stay silent.
        if(action != this.userAction) {
            CLog.i(TAG, "set user action " + action);
            this.userAction = action;
        }
    }

    public void addLocations(List<Location> avgLocations) {
        // The list is created on first use, so locations stays null, and prints as null, until
        // addLocations is called.
        if(locations == null) {
            locations = new ArrayList<>();
        }
        for(Location loc:avgLocations) {
            this.locations.add(new PanicLocation(loc));
        }
    }

    @Override
    public String toString() {
        // userAction is not included in this text.
        return "PanicAlert{" +
                "phoneTs=" + phoneTs +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tripNumber=" + tripNumber +
                ", locations=" + locations +
                "}";
    }

    public UserAction getUserAction() {
        return userAction;
    }
}
