/*
 * Names where a location fix came from and gives each constant a short string label, which
 * toString returns. Parcels carry the ordinal, and CREATOR uses it to index values().
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum LocationSource implements Parcelable {
    GPS("gpsloc"),
    NETLOC("netloc");

    public final String name;

    private LocationSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<LocationSource> CREATOR = new Creator<LocationSource>() {
        public LocationSource createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        public LocationSource[] newArray(int size) {
            return new LocationSource[size];
        }
    };
}
