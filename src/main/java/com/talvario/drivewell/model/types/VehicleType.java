/*
 * Vehicle kind with two integer mappings: getVehicleType and getVehicleTypeCode use codes 0 and 1,
 * while the Parcelable form writes the ordinal.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum VehicleType implements Parcelable {
	CAR, MOTORCYCLE;
	
	public static VehicleType getVehicleType(int vehicleTypeCode) {
		switch (vehicleTypeCode) {
		case 0:
			return CAR;
		case 1:
			return MOTORCYCLE;
		}	
		// Any other code falls back to CAR, so getVehicleType(5) returns CAR.
		return CAR;
	}
	
	public static int getVehicleTypeCode(VehicleType vt) {
		// Both null and CAR map to 0.
		int vtCode = 0;
		if ( vt != null) {
			switch (vt) {
			case MOTORCYCLE:
				vtCode = 1;
				break;
			}			
		}
		return vtCode;
	}

	@Override
	public final int describeContents() {
		return 0;
	}
	
	@Override
	public final void writeToParcel(Parcel dest, int ignored) {
		dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<VehicleType> CREATOR = new Parcelable.Creator<VehicleType>() {
	    public final VehicleType createFromParcel(Parcel in) {
	      // Indexes values() by ordinal, so reordering constants changes decoding, and an
	      // out-of-range int throws.
	      return VehicleType.values()[in.readInt()];
	    }
	    public final VehicleType[] newArray(int size) {
	      return new VehicleType[size];
	    }
	};

}
