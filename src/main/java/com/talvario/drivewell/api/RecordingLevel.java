/*
 * Two recording levels passed through parcels as their ordinal. CREATOR indexes values() with the
 * read int, so HIGH is 0 and LOW is 1, and reordering the constants changes what a parcel decodes
 * to.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum RecordingLevel implements Parcelable {
    HIGH,
    LOW;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        public RecordingLevel createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
