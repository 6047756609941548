/*
 * Maps drive start/stop methods between enum constants, integer codes, JSON names and Android
 * parcels. Gson uses the @SerializedName strings, the two static methods convert to and from int
 * codes, and parcels carry the ordinal instead. These three encodings are independent, so each one
 * has to stay stable on its own.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public enum DriveStartStopMethod implements Parcelable {
    @SerializedName("manual")
    MANUAL,
    @SerializedName("automatic")
    AUTOMATIC,
    @SerializedName("tag")
    TAG,
    @SerializedName("forced")
    FORCED,
    @SerializedName("low_battery")
    LOW_BATTERY,
    @SerializedName("invalid_location")
    INVALID_LOCATION,
    @SerializedName("user_label")
    USER_LABEL,
    @SerializedName("standby")
    STANDBY;

    /**
     * Codes 0 to 3 and 5 to 7 map to their constants. Code 4, negative codes and every other value
     * fall back to AUTOMATIC, and no code yields STANDBY.
     */
    public static DriveStartStopMethod getDriveStartStopMethod(int method) {
        switch (method) {
            case 0:
                return MANUAL;
            case 1:
                return AUTOMATIC;
            case 2:
                return TAG;
            case 3:
                return FORCED;
            case 5:
                return LOW_BATTERY;
            case 6:
                return INVALID_LOCATION;
            case 7:
                return USER_LABEL;
            default:
                return AUTOMATIC;
        }
    }

    /**
     * This is the inverse of getDriveStartStopMethod except for STANDBY, which falls to default
     * and encodes as 1, so it decodes back as AUTOMATIC. A null argument throws
     * NullPointerException at the switch.
     */
    public static int getDriveStartStopMethodCode(DriveStartStopMethod method) {
        switch (method) {
            case MANUAL:
                return 0;
            case TAG:
                return 2;
            case FORCED:
                return 3;
            case LOW_BATTERY:
                return 5;
            case INVALID_LOCATION:
                return 6;
            case USER_LABEL:
                return 7;
            case AUTOMATIC:
            default:
                return 1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<DriveStartStopMethod> CREATOR = new Creator<DriveStartStopMethod>() {
        public DriveStartStopMethod createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        public DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };
}
