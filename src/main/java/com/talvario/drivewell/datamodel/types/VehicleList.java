/*
 * Wraps a list of Vehicle objects so the whole list can travel in one Parcel. writeToParcel hands
 * the list to Parcel.writeList, which writes each Vehicle as a Parcelable. The Parcel constructor
 * reads it back into a new ArrayList using Vehicle's class loader.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** a basic list of vehicles, parcelable  */
public class VehicleList implements Parcelable {
    public final List<Vehicle> vehicles;

    public VehicleList(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public static Creator<VehicleList> CREATOR = new Creator<VehicleList>() {
        @Override
        public VehicleList createFromParcel(Parcel source) {
            return new VehicleList(source);
        }

        @Override
        public VehicleList[] newArray(int size) {
            return new VehicleList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.vehicles);
    }

    public VehicleList(Parcel source) {
        // The list is an ArrayList after unparceling, whatever List type was written; readList
        // appends into it.
        this.vehicles = new ArrayList<>();
        source.readList(this.vehicles, Vehicle.class.getClassLoader());
    }

	@Override
	public String toString() {
		return "VehicleList [vehicles=" + vehicles + "]";
	}
}
