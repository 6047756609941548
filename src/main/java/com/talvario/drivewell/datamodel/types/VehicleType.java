/*
 * Maps vehicle kinds to integer codes and back, and lets a kind travel in an Android Parcel by its
 * ordinal.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum VehicleType implements Parcelable {
    CAR, MOTORCYCLE;

    /**
     * Unknown codes fall back to CAR, so getVehicleType(7) returns CAR rather than failing.
     */
    public static VehicleType getVehicleType(int typeVal) {
        switch (typeVal) {
        case 0:
            return CAR;
        case 1:
            return MOTORCYCLE;
        default:
            return CAR;
        }
    }

    public static int getVehicleTypeCode(VehicleType type) {
        // A null type also yields code 0, the same as CAR.
        if (type == null) {
            return 0;
        } else {
            switch (type) {
            case CAR:
                return 0;
            case MOTORCYCLE:
                return 1;
            default:
                return 0;
            }
        }
    }

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        public VehicleType createFromParcel(Parcel in) {
            // Reads the ordinal written by writeToParcel; an index outside 0..1 makes the array
            // lookup throw.
            return values()[in.readInt()];
        }

        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
