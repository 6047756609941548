package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the user travelled on a trip. The code is the number stored in the trips database and
 * written to parcels; unknown codes read back as OTHER.
 */
public enum UserTransportationMode implements Parcelable {
    DRIVER, PASSENGER, NOTCAR, BUS, TRAIN, PLANE, BOAT, BIKE, FOOT, MOTORCYCLE, OTHER;

    public static int getUserTransportationModeCode(UserTransportationMode mode) {
        return mode.ordinal();
    }

    public static UserTransportationMode getUserTransportationMode(int code) {
        UserTransportationMode[] modes = values();
        return code >= 0 && code < modes.length ? modes[code] : OTHER;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<UserTransportationMode> CREATOR = new Creator<UserTransportationMode>() {
        @Override
        public UserTransportationMode createFromParcel(Parcel source) {
            return getUserTransportationMode(source.readInt());
        }

        @Override
        public UserTransportationMode[] newArray(int size) {
            return new UserTransportationMode[size];
        }
    };
}
