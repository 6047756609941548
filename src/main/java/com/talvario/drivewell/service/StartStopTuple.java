/*
 * Marks a drive start or stop with a recording level and a start/stop method, and optionally a
 * drive id, while TimedTuple handles the timing. Only driveId, level and method go through the
 * Parcel. lastKnownLocations and isLikelyPhantom are public mutable fields that the constructors
 * leave null.
 */
package com.talvario.drivewell.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.LastKnownLocations;

public class StartStopTuple extends TimedTuple implements Parcelable {

    /**
     * Reads in the same order writeToParcel writes. level and method are nested Parcelables loaded
     * with their own class loaders so their classes can be found.
     */
    private StartStopTuple(Parcel in) {
        driveId = in.readString();
        level = in.readParcelable(RecordingLevel.class.getClassLoader());
        method = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
    }

    public static final Creator<StartStopTuple> CREATOR = new Creator<StartStopTuple>() {
        @Override
        public StartStopTuple createFromParcel(Parcel in) { return new StartStopTuple(in); }
        @Override
        public StartStopTuple[] newArray(int size) { return new StartStopTuple[size]; }
    };

    public static final Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    public String driveId;
    public final RecordingLevel level;
    public final DriveStartStopMethod method;
    public LastKnownLocations lastKnownLocations = null;
    public Boolean isLikelyPhantom = null;

    /**
     * Leaves driveId null; the field is public and not final, so an id can be assigned later.
     */
    public StartStopTuple(RecordingLevel level, DriveStartStopMethod method, TimestampSource ts) {
        super(ts);
        this.level = level;
        this.method = method;
        this.driveId = null;
    }

    public StartStopTuple(String driveId, RecordingLevel level, DriveStartStopMethod method, TimestampSource ts) {
        super(ts);
        this.driveId = driveId;
        this.level = level;
        this.method = method;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The Parcel layout is driveId, then level, then method, and it must stay in step with the
     * Parcel constructor.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(driveId);
        out.writeParcelable(level, flags);
        out.writeParcelable(method, flags);
    }

    @Override
    public String toString() {
        return "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", lastKnownLocations=" + lastKnownLocations +
                ", isLikelyPhantom=" + isLikelyPhantom +
                '}';
    }
}
