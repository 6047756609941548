/*
 * Lists the lifecycle states of a trip and gives them two separate integer encodings. The Parcel
 * form uses each constant's ordinal, while getDriveState and getCode translate a different numeric
 * code, so WAITING_FOR_UPLOAD has ordinal 1 but code 3.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum TripState implements Parcelable {

    RECORDING,
    WAITING_FOR_UPLOAD,
    WAITING_FOR_RESULTS,
    COMPLETE,
    ERROR;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering the constants changes what existing parcels
        // decode to.
        dest.writeInt(ordinal());
    }

    /**
     * Code 0 and any code outside 0–4 both fall back to COMPLETE.
     */
    public static TripState getDriveState(int state) {
        switch (state) {
        case 0:
            return COMPLETE;
        case 1:
            return RECORDING;
        case 2:
            return WAITING_FOR_RESULTS;
        case 3:
            return WAITING_FOR_UPLOAD;
        case 4:
            return ERROR;
        default:
            return COMPLETE;
        }
    }
    
    /**
     * This is the inverse of getDriveState, so getDriveState(getCode(s)) returns s for every
     * constant.
     */
    public static int getCode(TripState state) {       
        switch (state) {
        case COMPLETE:
            return 0;
        case RECORDING:
            return 1;
        case WAITING_FOR_RESULTS:
            return 2;
        case WAITING_FOR_UPLOAD:
            return 3;
        case ERROR:
            return 4;
        default:
            return 0;            
        }
    }
    
    public static final Parcelable.Creator<TripState> CREATOR = new Parcelable.Creator<TripState>() {
        public TripState createFromParcel(Parcel parcel) {
            return TripState.values()[parcel.readInt()];
        }

        public TripState[] newArray(int size) {
            return new TripState[size];
        }
    };

    
}
