/*
 * Customer categories that map to and from fixed integer codes and can be passed through Android
 * parcels.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum CustomerType implements Parcelable {
    VITALITYDRIVE,
    DYNAMIC,
    VITALITY_ACTIVE,
    FLEET,
    TRIAL;

    /**
     * Codes 0 to 4 map in declaration order; any other code, such as -1 or 7, falls back to
     * VITALITYDRIVE instead of throwing.
     */
    public static CustomerType getCustomerType(int cid) {
        switch(cid) {
            case 0:
                return VITALITYDRIVE;
            case 1:
                return DYNAMIC;
            case 2:
                return VITALITY_ACTIVE;
            case 3:
                return FLEET;
            case 4:
                return TRIAL;
        }
        // default to vitality
        return VITALITYDRIVE;
    }

    public static int getCode(CustomerType customerType) {
        switch(customerType) {
            case VITALITYDRIVE:
                return 0;
            case DYNAMIC:
                return 1;
            case VITALITY_ACTIVE:
                return 2;
            case FLEET:
                return 3;
            case TRIAL:
                return 4;
            // Not reachable for a non-null argument, because every constant has a case; a null
            // argument throws NullPointerException at the switch.
            default:
                return 0;
        }
    }

    /**
     * Parcels store the ordinal, not the getCode value, and these match only while the codes
     * follow declaration order; reading an ordinal outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Parcelable.Creator<CustomerType> CREATOR = new Parcelable.Creator<CustomerType>() {

        @Override
        public final CustomerType createFromParcel(Parcel in) {
            return CustomerType.values()[in.readInt()];
        }

        @Override
        public final CustomerType[] newArray(int size) {
            return new CustomerType[size];
        }

    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
