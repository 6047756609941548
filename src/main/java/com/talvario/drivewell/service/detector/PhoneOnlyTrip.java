/*
 * Holds the state of one phone-only drive: start time and reason, hashed Wi-Fi and vehicle
 * identifiers, GPS statistics and a ten-minute window of accurate positions. Fixes enter through
 * addLocation, which updates count, first and last fix, top speed and the largest distance from
 * the first fix, then feeds the window. isStationary reads that window to judge whether recent
 * fixes stay near the newest one. Once stopReason is set the trip takes no more locations and
 * always reports stationary.
 */
package com.talvario.drivewell.service.detector;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

class PhoneOnlyTrip {
    /**
     * Shortened hash of the BSSID seen at start, or null if none; separate from wifiBssid, which
     * stays null until setWiFiBssid.
     */
    final String initialWifiBssidHash;

    /**
     * Kept oldest first and trimmed against the newest added fix's timestamp.
     */
    final transient Deque<Location> recentPositions = new ArrayDeque<>();

    final long startTime;
    long endTime;
    long lastDrivingActivityTs; // last time user activity detected in-vehicle
    int gpsCount;
    private transient Location gpsStartPosition;
    transient Location gpsEndPosition;
    final PhoneOnlyStartReason startReason;
    PhoneOnlyStopReason stopReason;
    float maxSpeed = 0;
    /**
     * Largest distance from the first fix, not between consecutive fixes.
     */
    float maxJump = 0;
    /**
     * Read by the stop detector when building the stop tuple.
     */
    boolean phantom;
    int passCount = 0;

    String wifiBssid = null; // BSSID of the access point we are connected to
    String btAutoMac = null;

    PhoneOnlyTrip(PhoneOnlyStartReason reason, String connectedSsid, String connectedVehicle) {
        startTime = Clock.now();
        startReason = reason;
        // Receives the value the stop detector reads from getWiFiBssid.
        initialWifiBssidHash = connectedSsid!=null?StringUtils.getShortenedString(StringUtils.hash(connectedSsid)):null;
        this.btAutoMac = connectedVehicle;
    }

    void addLocation(Location loc) {
        if (!isActive())
            return;
        if (loc == null)
            return;

        gpsCount++;
        if (gpsStartPosition == null) {
            // first point
            gpsStartPosition = loc;
        } else {
            float jump = gpsStartPosition.distanceTo(loc);
            if (jump > maxJump) {
                maxJump = jump;
            }
        }
        gpsEndPosition = loc;

        if (loc.sp > maxSpeed)
            maxSpeed = loc.sp;

        addRecentPosition(loc);
    }
    /**
     * Fixes with acc above 100 are skipped. The window is measured from the new fix's ts, not the
     * clock: a fix at ts 1,000,000 sets the horizon at 400,000 and drops older entries from the
     * front only.
     */
    void addRecentPosition(Location loc) {
        // Don't include bad accuracy points
        if (loc.acc > 100)
            return;

        recentPositions.add(loc);

        final long windowMilisecs = 10 * 60 * 1000L;
        long horizon = loc.ts - windowMilisecs;
        while (!recentPositions.isEmpty() && recentPositions.getFirst().ts < horizon) {
            recentPositions.removeFirst(); // remove gps points older than the window
        }
    }

    boolean isActive() {
        return stopReason == null;
    }

    @Override
    public String toString() {
        return "PhoneOnlyTrip{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUserActivityDetectedDrivingAtTs=" + lastDrivingActivityTs +
                ", gpsCount=" + gpsCount +
                ", gpsStartPosition=" + gpsStartPosition +
                ", gpsEndPosition=" + gpsEndPosition +
                ", startReason=" + startReason +
                ", stopReason=" + stopReason +
                ", maxSpeed=" + maxSpeed +
                ", phantom=" + phantom +
                ", bssid=" + wifiBssid +
                ", recentPositions=" + (recentPositions == null ? "null" : recentPositions.size()) +
                ", btAutoMac=" + btAutoMac +
                '}';
    }

    /**
     * Walks back from the newest fix; any fix farther than stopIfRecentDistanceMeters returns
     * false. The walk ends after checking the first fix older than stopIfNoLocationMs before the
     * newest. With 120 s and 50 m, fixes at 200, 130 and 60 s within 30 m return true, and a fix
     * at 0 s is never checked.
     */
    boolean isStationary(DriveDetectorConfig cfg) {
        if (!isActive()) {
            return true;
        }

        if (recentPositions.size() <= 1) {
            return false;
        }

        // The no-location timeout doubles as both the minimum trip age and the time span checked.
        long maxGpsSpreadTime = cfg.stopIfNoLocationMs;
        long ms = getElapsedMillis();
        if (ms < maxGpsSpreadTime) {
            return false;
        }

        Location last = recentPositions.getLast();

        double maxD = 0;

        // compute max distance to last gps vs prior gps points
        Iterator<Location> iter = recentPositions.descendingIterator();
        while (iter.hasNext()) {
            Location loc = iter.next();
            double dM = loc.distanceTo(last);
            if (dM > cfg.stopIfRecentDistanceMeters) {
                return false; // moved away from last point, no longer stationary
            }
            if (dM > maxD) {
                maxD = dM;
            }
            long gpsSpreadTime = last.ts-loc.ts;
            if (gpsSpreadTime > maxGpsSpreadTime) {
                // moved down far enough, all prior gps points within range
                break;
            }
        }

        CLog.i("PhoneOnlyTrip", "isStationary: maxD=" + maxD);
        return true;
    }

    long getElapsedMillis() {
        return Clock.now() - startTime;
    }

    boolean hasWifiBssid() {
        return wifiBssid != null;
    }

    void setWiFiBssid(String bssid) {
        if (bssid != null) {
            wifiBssid = StringUtils.getShortenedString(StringUtils.hash(bssid));
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: connected " + wifiBssid);
        } else {
            wifiBssid = null;
            CLog.i("PhoneOnlyTrip", "setWiFiBssid: not connected");
        }
    }

    boolean isSameWiFiBssid(String bssidUnhashed) {
        if (wifiBssid == null) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "no prior info");
            return false;
        }

        // Compared in hashed form, since only the shortened hash is stored.
        String shortenedHash = StringUtils.getShortenedString(StringUtils.hash(bssidUnhashed));
        if (wifiBssid.equals(shortenedHash)) {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "still connected to " + wifiBssid);
            return true;
        } else {
            CLog.di("PhoneOnlyTrip", "isSameWiFiBssid", "not connected to " + wifiBssid);
            return false;
        }
    }

    boolean isSameBtAutoMac(String addr) {
        // Returns false when either address is null, even if both are.
        if (addr == null ||
            this.btAutoMac == null)
            return false;
        return this.btAutoMac.equals(addr);
    }
}
