/*
 * The three drive-detector kinds. Parcels carry the ordinal, while getEnum and getCode use a
 * separate integer code (PHONE_ONLY 0, TAG 1, EXTERNAL_ONLY 2) that is independent of declaration
 * order.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum DriveDetectorType implements Parcelable {
    PHONE_ONLY, TAG, EXTERNAL_ONLY;

    public final static Creator<DriveDetectorType> CREATOR = new Creator<DriveDetectorType>() {
        @Override
        public DriveDetectorType createFromParcel(Parcel in) {
            // Reads back the ordinal written by writeToParcel; an int outside 0–2 throws
            // ArrayIndexOutOfBoundsException.
            return DriveDetectorType.values()[in.readInt()];
        }

        @Override
        public DriveDetectorType[] newArray(int size) {
            return new DriveDetectorType[size];
        }
    };

    /**
     * Any unknown code falls to PHONE_ONLY, so getEnum(5) and getEnum(-1) both return PHONE_ONLY.
     */
    public static DriveDetectorType getEnum(int ddValue) {
        switch (ddValue) {
            case 1:
                return TAG;
            case 2:
                return EXTERNAL_ONLY;
            default:
                return PHONE_ONLY;
        }
    }

    /**
     * Switching on a null enum throws NullPointerException, so ddType must be non-null.
     */
    public static int getCode(DriveDetectorType ddType) {
        switch (ddType) {
            case TAG:
                return 1;
            case EXTERNAL_ONLY:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
