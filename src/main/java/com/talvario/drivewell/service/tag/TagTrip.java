/*
 * Holds the identity of one tag trip and checks whether a new connection belongs to it. The trip
 * count and MAC address are fixed at construction. The connection count, the list of log chunk
 * descriptors and the location can change afterwards. validateConnection compares a newly reported
 * trip count and MAC address against the stored ones.
 */
package com.talvario.drivewell.service.tag;

import android.support.annotation.NonNull;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.TagConnectionResponse;

import java.util.ArrayList;
import java.util.List;

public class TagTrip {
    public final String macAddress;
    public final int tripCount;
    private int connectionCount;
    public List<TagConnectionResponse.LogChunkDesc> logChunks = new ArrayList<>();
    private Location location;

    public TagTrip(int tripCount, int connectionCount, @NonNull String macAddress) {
        this.tripCount = tripCount;
        this.connectionCount = connectionCount;
        this.macAddress = macAddress;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public void setConnectionCount(int connectionCount) {
        this.connectionCount = connectionCount;
    }

    /**
     * Returns true only when both values match. The trip count is checked first, so if both
     * differ, only the trip count mismatch is logged. The MAC comparison is exact and
     * case-sensitive, and a null currentMacAddress fails it.
     */
    public boolean validateConnection(int currentTripCount, String currentMacAddress) {
        if (tripCount != currentTripCount) {
            CLog.w("TagTrip", "New connection has mismatched trip count: " + tripCount + " <> " + currentTripCount);
            return false;
        }

        if (!macAddress.equals(currentMacAddress)) {
            CLog.w("TagTrip", "New connection has mismatched mac address: " + currentMacAddress + " <> " + macAddress);
            return false;
        }

        return true;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        Location old = this.location;
        this.location = location;
    }

    @Override
    public String toString() {
        // The connection count is printed, but the log chunks and location are not.
        return "TagTrip{" +
                "tripCount=" + tripCount +
                ", connectionCount=" + connectionCount +
                ", macAddress='" + macAddress +
                '}';
    }
}
