/*
 * Describes one drive start or stop request. The static factories fix the field values: starts
 * always get RecordingLevel.HIGH and stops RecordingLevel.LOW, along with the start/stop method
 * and, for some of them, a drive id, trigger text, phantom flag or canned-trip identifier. Every
 * instance also records SystemClock elapsed realtime at creation. The class implements Parcelable
 * so it can cross process or Bundle boundaries; writeToParcel and the Parcel constructor must read
 * and write fields in the same order.
 */
package com.talvario.drivewell.service.tuple;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

public class StartStopTuple extends Tuple implements Parcelable {
    public final RecordingLevel level;
    public final DriveStartStopMethod method;
    /**
     * The only non-final field: every factory except the external-trip start and interrupted stop
     * leaves it null, so it can be assigned after creation.
     */
    public String driveId;
    public final String cannedTripIdentifier;
    /**
     * Only the automatic start and stop factories set this, from the reason's toString(); all
     * other factories pass null.
     */
    public final String trigger; // Why did this start or stop
    public final boolean phantom;

    // elapsed realtime at creation
    public final long systemBootTime;

    /**
     * A canned start has no drive id and is told apart from a normal start only by the identifier
     * it carries.
     */
    public static StartStopTuple getCannedStart(DriveStartStopMethod method, String cannedTripIdentifier) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, cannedTripIdentifier);
    }

    public static StartStopTuple getExternalTripStart(String driveId) {
        return new StartStopTuple(driveId, RecordingLevel.HIGH, DriveStartStopMethod.MANUAL, null, false, null);
    }

    /**
     * A forced stop tied to an existing drive id, using LOW level like every other stop.
     */
    public static StartStopTuple getInterruptedStop(String driveId) {
        return new StartStopTuple(driveId, RecordingLevel.LOW, DriveStartStopMethod.FORCED, null, false, null);
    }

    public static StartStopTuple getStart(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, null);
    }

    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.LOW, method, null, false, null);
    }

    /**
     * reason must not be null, since its toString() is called directly.
     */
    public static StartStopTuple getAutomaticStart(PhoneOnlyStartReason reason) {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.AUTOMATIC, reason.toString(), false, null);
    }

    /**
     * The method is chosen from the reason: LOW_BATTERY maps to DriveStartStopMethod.LOW_BATTERY,
     * and every other reason maps to AUTOMATIC. For example, a LOW_BATTERY reason yields method
     * LOW_BATTERY with trigger "LOW_BATTERY" if the enum's toString is the default.
     */
    public static StartStopTuple getAutomaticStop(boolean phantom, PhoneOnlyStopReason reason) {
        final StartStopTuple tuple = new StartStopTuple(null, RecordingLevel.LOW,
                (reason == PhoneOnlyStopReason.LOW_BATTERY) ? DriveStartStopMethod.LOW_BATTERY : DriveStartStopMethod.AUTOMATIC,
                reason.toString(), phantom, null);
        return tuple;
    }

    public static StartStopTuple getTagStart() {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.TAG, null, false, null);
    }

    public static StartStopTuple getTagStop() {
        return new StartStopTuple(null, RecordingLevel.LOW, DriveStartStopMethod.TAG, null, false, null);
    }

    private StartStopTuple(String driveId, RecordingLevel level, DriveStartStopMethod method, String trigger,
                           boolean phantom, String cannedTripIdentifier) {
        this.driveId = driveId;
        this.level = level;
        this.method = method;
        this.phantom = phantom;
        this.cannedTripIdentifier = cannedTripIdentifier;
        this.trigger = trigger;

        // Milliseconds since boot, including deep sleep. Unlike ts, this clock is independent of
        // wall-clock changes.
        systemBootTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Parcelable.Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeParcelable(level, flags);
        dest.writeParcelable(method, flags);
        dest.writeString(cannedTripIdentifier);
        dest.writeString(trigger);
        // The boolean is written as an int, and the reader treats only 1 as true.
        dest.writeInt(phantom ? 1 : 0);
        dest.writeLong(systemBootTime);
    }

    /**
     * Android requires this static field to be named CREATOR so that Parcel can rebuild instances.
     */
    public static final Parcelable.Creator<StartStopTuple> CREATOR
            = new Parcelable.Creator<StartStopTuple>() {
        public StartStopTuple createFromParcel(Parcel in) {
            return new StartStopTuple(in);
        }

        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };

    /**
     * ts is not written to the parcel. It comes from the implicit Tuple() constructor, so an
     * unparcelled tuple gets the time of unparcelling, while systemBootTime keeps the original
     * value.
     */
    private StartStopTuple(Parcel source) {
        driveId = source.readString();
        // Each enum's own class loader is used so readParcelable can find its Creator.
        level = source.readParcelable(RecordingLevel.class.getClassLoader());
        method = source.readParcelable(DriveStartStopMethod.class.getClassLoader());
        cannedTripIdentifier = source.readString();
        trigger = source.readString();
        phantom = source.readInt() == 1;
        systemBootTime = source.readLong();
    }

    @Override
    public String toString() {
        return "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", trigger=" + trigger +
                ", phantom=" + phantom +
                ", cannedTripIdentifier=" + cannedTripIdentifier +
                ", systemBootTime=" + systemBootTime +
                '}';
    }
}
