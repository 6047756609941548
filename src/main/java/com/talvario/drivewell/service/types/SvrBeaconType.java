/*
 * Maps beacon types to and from the integers 0, 1 and 2.
 */
package com.talvario.drivewell.service.types;

public enum SvrBeaconType {
    ACTIVE,
    PARKED,
    INACTIVE; // POI removed from tag

    static public SvrBeaconType getBeaconType(int type) {
        switch (type) {
            case 0:
                return ACTIVE;
            case 1:
                return PARKED;
            case 2:
                return INACTIVE;
        }
        // Any integer outside 0 to 2, such as 5 or -1, is read as ACTIVE.
        return ACTIVE;
    }

    static public int getBeaconTypeAsInt(SvrBeaconType type) {
        // A null type throws NullPointerException, as switching on a null enum does.
        switch (type) {
            case ACTIVE:
                return 0;
            case PARKED:
                return 1;
            case INACTIVE:
                return 2;
        }
        return 0;
    }
}
