/*
 * Gathers what is known about one impact for upload: the phone timestamp, the tag connection and
 * trip it happened on, the impact id, time offset and log offset taken from an ImpactLogChunks,
 * nearby phone locations, raw tag log chunks and the user's response. An instance is built by
 * copying the identity fields of another and is then filled in through setters. The final
 * acceleration, magnitude, duration and version fields are left null by this constructor.
 */
package com.talvario.drivewell.common;

import android.location.Location;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.LocationTuple;
import com.talvario.drivewell.service.tag.TagConnectionInfo;

import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class ImpactAlert {

    /**
     * Acceleration samples with their timestamp and sample rate; the public constructor keeps the
     * given array reference, while the copy constructor duplicates it.
     */
    public class AccelData {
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
            // A length of -1 in the log text marks a null array, so it can be told apart from an
            // empty one.
            int length = data==null ? -1 : data.length;
            return "AccelData{" +
                    "ts=" + ts +
                    ", rate=" + rate +
                    ", dataLength=" + length +
                    '}';
        }
        /**
         * Deep copy: a new outer array plus an Arrays.copyOf of every row, so later writes to
         * either instance's samples do not reach the other; a null source array stays null.
         */
        AccelData(AccelData copy) {
            ts = copy.ts;
            rate = copy.rate;
            if (copy.data == null) {
                data = null;
            } else {
                data = new float[copy.data.length][];
                for (int i = 0; i < copy.data.length; i++) {
                    data[i] = Arrays.copyOf(copy.data[i], copy.data[i].length);
                }
            }
        }
    }

    public class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;
        public LatLonTs(double lat, double lon, float sp, float acc, long ts) {
            this.lat = lat;
            this.lon = lon;
            this.sp = sp;
            this.acc = acc;
            // Integer division by 1000 turns a millisecond time, such as Location.getTime(), into
            // whole seconds; 1,700,500 becomes 1,700.
            this.ts = ts / 1000;
        }
    }

    public enum UserAction {
        suppress,
        confirm
    } 

    public static final int START = 0;
    public static final int SEND_OK = 1;
    public static final int END = 3;
    public static final int START_DELAYED = 4;
    private long phoneTs;
    String tagMacAddress;
    long tripNumber;
    int tagConnectionNumber;
    short tagImpactId;
    Short tagTimeDelta;
    public final Float planarMagnitude;
    public final Integer durationMs;
    Integer logOffset;
    public final Version tagFwVersion;
    public final Version tagHwVersion;
    public final AccelData phoneAccelData;
    public final AccelData tagAccelData;
    UserAction userAction;
    LatLonTs[] locations;
    List<LogChunk> tagImpactData;

    /**
     * Copies only the source alert's identity: phone timestamp, tag MAC, trip number, connection
     * number and impact id. The time delta, log offset, user action, locations and tag log start
     * unset.
     */
    public ImpactAlert(ImpactAlert saveTripID) {
        this.phoneTs = saveTripID.phoneTs;
        this.tagMacAddress = saveTripID.tagMacAddress;
        this.tripNumber = saveTripID.tripNumber;
        this.tagConnectionNumber = saveTripID.tagConnectionNumber;
        this.tagImpactId = saveTripID.tagImpactId;
        this.planarMagnitude = null;
        this.durationMs = null;
        this.tagFwVersion = null;
        this.tagHwVersion = null;
        this.phoneAccelData = null;
        this.tagAccelData = null;
    }

    public void setTimestamp(long ts) { phoneTs = ts; }
    public long getTimestamp() { return phoneTs; }

    public void setConnectedTag(TagConnectionInfo tagConnectionInfo) {
        tagMacAddress = tagConnectionInfo.tagMacAddress;
        tripNumber = tagConnectionInfo.tripNumber;
        tagConnectionNumber = tagConnectionInfo.getConnectionNumber();
    }

    /**
     * secondsAgo becomes tagTimeDelta and count becomes tagImpactId, while logOffset is copied
     * unchanged.
     */
    public void setImpactDetails(ImpactLogChunks logInfo) {
        tagTimeDelta = logInfo.secondsAgo;
        logOffset = logInfo.logOffset;
        tagImpactId = logInfo.count;
    }

    public String getMacAddress() {
        return tagMacAddress;
    }

    /**
     * Copies the deque into a new array while holding the deque's own monitor, so other code that
     * locks the same deque cannot change it mid-copy. An empty deque sets locations to null, not
     * to an empty array; earlier locations are replaced either way.
     */
    public void setLocations(Deque<LocationTuple> phoneLocations) {
        LatLonTs[] result = null;
        synchronized (phoneLocations) {
            if (phoneLocations.size() > 0) {
               result  = new LatLonTs[phoneLocations.size()];
               int index = 0;
                for (LocationTuple lt : phoneLocations) {
                    result[index] = new LatLonTs(lt.lat, lt.lon, lt.sp, lt.acc, lt.ts);
                    index++;
                }
            }
        }
        locations = result;
    }

    /**
     * Replaces any location list with exactly one entry built from the given Android fix.
     */
    public void setBackupLocation(Location loc) {
        locations = new LatLonTs[1];
        locations[0] = new LatLonTs(loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), loc.getAccuracy(), loc.getTime());
    }

    public void setUserAction(UserAction userAction) {
        this.userAction = userAction;
    }
    public UserAction getUserAction() {
        return userAction;
    }

    public void setTagLog(List<LogChunk> tagLog) {
        tagImpactData = tagLog;
    }

    /**
     * The log text leaves out the user action, the locations and the tag log chunks.
     */
    @Override
    public String toString() {
        String pa = phoneAccelData != null ? phoneAccelData.toString() : "null";
        String ta = tagAccelData != null ? tagAccelData.toString() : "null";
        return "ImpactDesc{" +
                ", phoneTs=" + phoneTs +
                ", macAddress=\'" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", planarMagnitude=" + planarMagnitude +
                ", durationMs=" + durationMs +
                ", logOffset=" + logOffset +
                ", tagFwVersion=" + tagFwVersion +
                ", tagHwVersion=" + tagHwVersion +
                ", phoneAccelData=" + pa +
                ", tagAccelData=" + ta +
                '}';
    }
}
