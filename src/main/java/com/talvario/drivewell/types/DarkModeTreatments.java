/*
 * Holds dark-mode treatments as plain data whose final fields the constructors set once: each
 * treatment has a key, a description and a list of schedules, and each schedule pairs an end time
 * with a mode. The static toInt and fromInt convert a mode to and from a stored integer, and both
 * fall back to LIVE.
 */
package com.talvario.drivewell.types;

import java.util.Date;
import java.util.List;

public class DarkModeTreatments {

    public final List<Treatment> treatments;

    public DarkModeTreatments(final List<Treatment> treatments) {
        this.treatments = treatments;
    }

    public static class Treatment {
        public final String key;
        public final String description;
        public final List<Schedule> schedule;
        public Treatment(final String key, final String description, final List<Schedule> schedule) {
            this.key = key;
            this.description = description;
            this.schedule = schedule;
        }
        public String toString() {
            return "Treatment{" +
                "key='" + key + '\'' +
                ", description='" + description + '\'' +
                ", schedule=" + schedule +
                '}';
        }
    }

    public static class Schedule {
        public final Date endDatetime;
        public final Mode mode;
        public Schedule(final Date endDatetime, final Mode mode) {
            this.endDatetime = endDatetime;
            this.mode = mode;
        }
        public String toString() {
            return "Schedule{" +
                "endDatetime=" + endDatetime +
                ", mode=" + mode +
                '}';
        }
    }

    public enum Mode {
        DARK,
        SEMILIVE,
        LIVE
    }

    public String toString() {
        return "Treatments{" +
            "treatments=" + treatments +
            '}';
    }

    /**
     * The codes are fixed by hand rather than by ordinal: DARK is 0, LIVE is 1 and SEMILIVE is 2,
     * while SEMILIVE's ordinal is 1. A null mode throws NullPointerException at the switch.
     */
    public static int toInt(final Mode mode) {
        switch(mode) {
            case DARK:
                return 0;
            case LIVE:
                return 1;
            case SEMILIVE:
                return 2;
        }
        // None of the three current constants reaches this line; it yields LIVE only when the
        // switch matches nothing.
        return 1; // fallback to Live
    }

    public static Mode fromInt(final int i) {
        switch(i) {
            case 0:
                return Mode.DARK;
            case 1:
                return Mode.LIVE;
            case 2:
                return Mode.SEMILIVE;
        }
        // Any other integer, such as 3 or -1, maps to LIVE. For each of the three modes,
        // fromInt(toInt(m)) returns m.
        return Mode.LIVE; // fallback to Live
    }
}
