/*
 * Lists the kinds of notification the service raises, says which kinds should not repeat, and
 * passes them through parcels as their ordinal. CREATOR indexes values() with the read int, so the
 * constant order is the parcel format.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum ServiceNotificationType implements Parcelable {
    GPS_PERMISSION,
    NETLOC_PERMISSION,
    GPS,
    NETLOC,
    GOOGLE_PLAY_SERVICE,
    BTLE_TAG_IMPACT_ALERT,
    BTLE_DISABLED,
    GPS_FAILURE,
    ACCEL_FAILURE,
    GYRO_FAILURE,
    PANIC_BUTTON,
    SVR_ALERT,
    STANDBY_MODE,
    SUSPENDED_POWER_SAVE,
    SUSPENDED_LOW_BATTERY,
    BACKGROUND_RESTRICTED;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns true for 11 of the 16 kinds. BTLE_TAG_IMPACT_ALERT, ACCEL_FAILURE, GYRO_FAILURE,
     * PANIC_BUTTON and SVR_ALERT fall to default and return false, as will any new constant not
     * added here. A null argument throws NullPointerException at the switch.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType t) {
        switch (t) {
            case GPS_PERMISSION:
            case NETLOC_PERMISSION:
            case GOOGLE_PLAY_SERVICE:
            case BTLE_DISABLED:
            case GPS:
            case NETLOC:
            case STANDBY_MODE:
            case GPS_FAILURE:
            case SUSPENDED_POWER_SAVE:
            case SUSPENDED_LOW_BATTERY:
            case BACKGROUND_RESTRICTED:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        public ServiceNotificationType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        public ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };
}
