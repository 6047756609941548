/*
 * Tracks the current trip label for each drive and which drives each user has labelled, and
 * serializes itself to JSON via Gson. Updates write both maps together: the drive's VersionSpec is
 * created or overwritten, and the drive uuid is added to the user's set. getNewestTripLabelVersion
 * walks a user's set and looks each uuid up in the version map to find the highest label version.
 */
package com.talvario.drivewell.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.drivewell.types.groups.TripLabel;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TripLabelVersion implements SerializableToJSON {
    public static class VersionSpec {
        public int shortUserId;
        public TripLabel label;

        public static VersionSpec make(int shortUserId, TripLabel label) {
            VersionSpec spec = new VersionSpec();

            spec.shortUserId = shortUserId;
            spec.label = label;

            return spec;
        }

        public String toString() {
            return "[short_user_id: " + shortUserId + ", label: " + label + "]";
        }
    }

    /**
     * Drive uuid to the latest spec; a later update for the same drive replaces the user and
     * label.
     */
    HashMap<String, VersionSpec> mVersionMap = new HashMap<String, VersionSpec>();
    /**
     * User id to the drive uuids they have labelled; uuids are only ever added here.
     */
    HashMap<Integer, HashSet<String>> mUserLabelledDrives = new HashMap<Integer, HashSet<String>>();

    public VersionSpec getDriveCurrentLabelVersion(String driveUuid) {
        return mVersionMap.get(driveUuid);
    }
    public Integer getNewestTripLabelVersion(int shortUserId) {
        Integer max = null;

        if(hasDriveLabels(shortUserId)) {
            for (String uuid : mUserLabelledDrives.get(shortUserId)) {
                // Every uuid in a user's set has a spec because both maps are filled together.
                // Example: versions 3 and 7 for user 42 give 7.
                if ((max == null) || (mVersionMap.get(uuid).label.version > max))
                    max = mVersionMap.get(uuid).label.version;
            }

            return max;
        }

        // Null for a user with no labelled drives.
        return null;
    }

    public TripLabelVersion updateDriveLabelVersion(int shortUserId, TripLabel label) {
        // Uses the label's id as the drive uuid.
        return updateDriveLabelVersion(label.id, shortUserId, label);
    }

    public TripLabelVersion updateDriveLabelVersion(String driveUuid, int shortUserId, TripLabel label) {
        VersionSpec spec = mVersionMap.get(driveUuid);

        if(spec == null) {
            mVersionMap.put(driveUuid, VersionSpec.make(shortUserId, label));
        }
        else {
            // Mutates the existing spec in place, so a VersionSpec returned earlier sees the new
            // values.
            spec.shortUserId = shortUserId;
            spec.label = label;
        }

        HashSet<String> driveUuids = mUserLabelledDrives.get(shortUserId);

        if(driveUuids == null) {
            driveUuids = new HashSet<String>();

            mUserLabelledDrives.put(shortUserId, driveUuids);
        }
        driveUuids.add(driveUuid);

        // Returns this so updates can be chained.
        return this;
    }

    public TripLabelVersion updateLabels(List<TripLabel> labels, int shortUserId) {
        for(TripLabel label : labels) {
            updateDriveLabelVersion(label.id, shortUserId, label);
        }

        return this;
    }

    public boolean hasDriveLabels(int shortUserId) {
        return mUserLabelledDrives.containsKey(shortUserId);
    }

    public boolean hasDriveLabelVersion(String driveUuid) {
        return mVersionMap.containsKey(driveUuid);
    }

    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabelVersion>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabelVersion>>(){}.getType();

    public Type getSerializableType() { return SERIALIZABLE_TYPE; }
    public Type getResultSegmentType() { return RESULTSEGMENT_TYPE; }
    public String toJSONString() { return GsonHelper.getGson().toJson(this, getClass()); }
    public String toString() { return toJSONString(); }
    /**
     * Checks the drive map only; a user set never exists without an entry in it.
     */
    public boolean isEmpty() { return mVersionMap.isEmpty(); }
}
