/*
 * Gathers what is known about one impact reported by a tag: which tag, trip and connection it came
 * from, and the impact's number. When TagImpactData is supplied, it also records the impact's
 * offset, duration and magnitude, plus any conditions at that moment that could keep a drive from
 * starting. After construction, callers enrich the same object: updateWithFeData pulls in
 * accelerometer data and versions from another alert, addLocations appends new fixes, setTagLog
 * attaches log chunks, and updateTagTimeDelta refreshes the age of the impact. Fields marked
 * transient stay in memory only and are skipped by default Java and Gson serialization.
 */
package com.talvario.drivewell.service.types;

import android.content.Context;
import android.os.SystemClock;

import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tag.TagTrip;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImpactAlert {
    private static final String TAG = "ImpactAlert";

    /**
     * Shared by every instance and bumped once per construction, so msgId numbers alerts 0, 1, 2
     * and so on in creation order for the life of the process.
     */
    private static int MESSAGE_COUNTER = 0;

    private Integer logOffset; // log offset in tag (can be null if we didn't get the message from the tag)
    private String tagMacAddress; // the tag who raised the impact
    public final short tagImpactId; // the impact ID on the tag
    private long tripNumber; // trip number on the tag

    private int tagConnectionNumber; // connection ID on the tag
    private long tagTimeDelta; // time since impact (s)
    private final Integer durationMs;
    private final Double planarMagnitude;
    private final Long filterengineTs;
    private final Long phoneTs;

    /**
     * Boot-relative clock reading, in seconds, taken when the impact was recorded;
     * updateTagTimeDelta measures against it.
     */
    private final transient long elapsedRealtimeSec;

    public transient String ticks;

    private final List<NonStartReasons> nonStartReasons;

    /**
     * A trimmed copy of a location whose ts is stored in seconds; addLocations uses that second
     * value as the identity of a fix.
     */
    private class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;

        private LatLonTs(double lat, double lon, float sp, float acc, long ts) {
            this.lat = lat;
            this.lon = lon;
            this.sp = sp;
            this.acc = acc;
            // Integer division truncates, so 12999 becomes 12.
            this.ts = ts / 1000;
        }
    }

    private List<LatLonTs> locations = new ArrayList<>();
    private AccelData phoneAccelData;
    private List<LogChunk> tagImpactData;
    /**
     * Takes the counter's current value, then the counter increments.
     */
    private transient int msgId = MESSAGE_COUNTER++; // helps to decipher log

    private class AccelData {
        final long ts;
        final int rate;
        final float[][] data;

        public AccelData(long ts, int rate, float[][] data) {
            this.ts = ts;
            this.rate = rate;
            this.data = data;
        }

        @Override
        public String toString() {
            // -1 marks missing data, so a null array can be told apart from an empty one.
            int dl = data == null ? -1 : data.length;
            return "AccelData{" +
                    "ts=" + ts +
                    ", rate=" + rate +
                    ", dataLength=" + dl +
                    '}';
        }

        /**
         * Creates a deep copy.
         */
        AccelData(AccelData src) {
            this.ts = src.ts;
            this.rate = src.rate;
            // Each row is copied on its own, so later writes to the source's rows do not reach
            // this copy; null data stays null.
            if (src.data != null) {
                this.data = new float[src.data.length][];
                for (int i = 0; i < src.data.length; i++) {
                    this.data[i] = Arrays.copyOf(src.data[i], src.data[i].length);
                }
            } else {
                this.data = null;
            }
        }
    }

    private AccelData tagAccelData;
    private Version tagFwVersion;
    private Version tagHwVersion;


    /**
     * Constructor without impact details from the tag.
     */
    public ImpactAlert(TagTrip tagTrip, short tagImpactId, long elapsedRealtimeSec) {
        this.tagMacAddress = tagTrip.macAddress;
        this.tripNumber = tagTrip.tripCount;
        this.tagConnectionNumber = tagTrip.getConnectionCount();
        // Without TagImpactData there is no offset, duration, magnitude or timestamp, and
        // nonStartReasons stays null rather than empty, so readers must allow for null.
        this.logOffset = null;
        this.durationMs = null;
        this.planarMagnitude = null;
        this.tagImpactId = tagImpactId;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
        this.filterengineTs = null;
        this.phoneTs = null;

        this.nonStartReasons = null;
    }

    public ImpactAlert(TagTrip tagTrip, TagImpactData tid, long elapsedRealtimeSec, long phoneTs, long feTs, Context context) {
        this.tagMacAddress = tagTrip.macAddress;
        this.tripNumber = tagTrip.tripCount;
        this.tagConnectionNumber = tagTrip.getConnectionCount();
        this.logOffset = tid.logOffset;
        this.tagImpactId = tid.count;
        this.durationMs = tid.durationMs;
        this.planarMagnitude = tid.planarMagnitude;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
        this.phoneTs = phoneTs;
        this.filterengineTs = feTs;

        // The list is filled in check order (power save, then low battery, then standby), reading
        // each state once at construction; an empty list means none of them applied.
        nonStartReasons = new ArrayList<>();
        if (BgTripUtils.isInPowerSave(context)) {
            nonStartReasons.add(NonStartReasons.POWER_SAVE);
        }
        BatteryMonitor bm = BatteryMonitor.get(context);
        if (!bm.isBatteryOkToRecordDrive(false)) {
            nonStartReasons.add(NonStartReasons.LOW_BATTERY);
        }
        if (StandbyModeManager.get(context).isInStandby()) {
            nonStartReasons.add(NonStartReasons.STANDBY_ENABLED);
        }
    }

    /**
     * Copies references to the other alert's phone and tag accelerometer data and tag versions,
     * overwriting these fields even with null. Both alerts then share the same AccelData objects.
     */
    public void updateWithFeData(ImpactAlert fea) {
        this.phoneAccelData = fea.phoneAccelData;
        this.tagAccelData = fea.tagAccelData;
        this.tagFwVersion = fea.tagFwVersion;
        this.tagHwVersion = fea.tagHwVersion;
    }

    public void updateTagTimeDelta() {
        // Seconds elapsed since the impact, on the same boot clock; with elapsedRealtime at 905400
        // ms and elapsedRealtimeSec at 900, the delta is 905 - 900 = 5.
        this.tagTimeDelta = SystemClock.elapsedRealtime() / 1000 - elapsedRealtimeSec;
    }

    public long getTagTimeDelta() {
        return tagTimeDelta;
    }

    public String getMacAddress() {
        return tagMacAddress;
    }


    /**
     * Add locations that have not been added before, matched by their timestamp in seconds.
     */
    public void addLocations(Deque<Location> locations) {
        // Null or empty input leaves the stored list unchanged.
        if (locations == null || locations.size() == 0) {
            return;
        }
        // Seconds already held are collected first, so a fix already stored, or repeated within
        // the new deque, is skipped.
        Set<Long> knownLocations = new HashSet<>();
        for (LatLonTs d : this.locations) {
            knownLocations.add(d.ts);
        }
        for (Location loc : locations) {
            // Set.add returns false for a second already present, so fixes at 12000 ms and 12999
            // ms share second 12 and only the first is kept.
            if (knownLocations.add(loc.ts / 1000)) {
                this.locations.add(new LatLonTs(loc.lat, loc.lon, loc.sp, loc.acc, loc.ts));
            }
        }
    }

    public void setTagLog(List<LogChunk> tagImpactData) {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.tagImpactData = tagImpactData;
    }

    @Override
    public String toString() {
        // Only identifiers and timing are printed; locations, accelerometer data and the tag log
        // are left out.
        return "{" +
                "msgId=" + msgId +
                ", phoneTs=" + phoneTs +
                ", macAddress='" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", durationMs=" + durationMs +
                ", logOffset=" + logOffset +
                '}';
    }
}
