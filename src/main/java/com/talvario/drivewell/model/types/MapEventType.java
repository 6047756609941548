/*
 * Enumerates the map event kinds, each with a fixed integer value. Lets a constant pass through an
 * Android Parcel: writeToParcel stores the ordinal, and CREATOR turns it back into a constant.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum  MapEventType implements android.os.Parcelable {

    // names and values of all map event types
    HARD_BRAKE(0),
    HARD_ACCEL(1),
    HARD_TURN(2),
    PHONE_MOVED(3),
    SPEEDING(4);

    private int value;

    MapEventType (int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int f) {
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<MapEventType> CREATOR = new Parcelable.Creator<MapEventType>() {
        @Override
        public final MapEventType createFromParcel(Parcel in) {
            // Indexes values() with the ordinal that writeToParcel stored, so constant order must
            // not change between writing and reading, and an out-of-range number throws.
            return MapEventType.values()[in.readInt()];
        }

        @Override
        public final MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };
}
