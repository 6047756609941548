/*
 * Vehicle record pairing a tag MAC address with descriptive details (make, model, nickname, VIN,
 * registration, type, icon), an optional id and tag state such as last phone connection, battery,
 * firmware version and connection count. It is Parcelable, so writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order and with matching types, with
 * ParcelUtils encoding the nullable Integer, Long and Date.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.model.util.ParcelUtils;

import java.util.Date;

public class Vehicle implements Parcelable {
	public String tagMacAddress;
	public String registration;
	public String make;
	public String model;
	public String nickname;
	public String vin;
	public VehicleType vehicleType;
	public Integer iconId;
	
	/**
	 * Not set by the field constructor. It is parcelled with -1 meaning null, so an id of -1 reads
	 * back as null.
	 */
	public Long vehicleId;
	
	// tag state
	public Date phoneConnectTime;
	public int batteryLevel;
	public int currentFirmwareMajor;
	public int currentFirmwareMinor;
	public int currentFirmwareBeta;
	public int countConnections;
	
	/**
	 * Leaves vehicleId null and every tag-state field at its default (null or 0).
	 */
	public Vehicle(String tagMacAddress, String make, String model, String nickname, String vin, String registration, VehicleType vehicleType, Integer iconId) {
		this.tagMacAddress = tagMacAddress;
		this.make = make;
		this.model = model;
		this.nickname = nickname;
		this.vin = vin;
		this.registration = registration;
		this.vehicleType = vehicleType;
		this.iconId = iconId;
	}

	@Override
	public String toString() {
		return "Vehicle{" +
				"tagMacAddress='" + tagMacAddress + '\'' +
				", make='" + make + '\'' +
				", model='" + model + '\'' +
				", nickname='" + nickname + '\'' +
				", vin='" + vin + '\'' +
				", registration='" + registration + '\'' +
				", vehicleType=" + vehicleType +
				", iconId=" + iconId +
				'}';
	}
	
// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(tagMacAddress);
		out.writeString(registration);
		out.writeString(make);
		out.writeString(model);
		out.writeString(nickname);
		out.writeString(vin);
		out.writeParcelable(vehicleType, flags);
		// ParcelUtils writes -1 for null, so an iconId of -1 also comes back as null.
		ParcelUtils.writeInteger(out, iconId);
		ParcelUtils.writeLong(out, vehicleId);
		// Writes 0 for a null time, matching ParcelUtils.readDate, which returns null for 0. A
		// real time of 0 ms therefore reads back as null.
		out.writeLong(phoneConnectTime != null ? phoneConnectTime.getTime() : 0);
		out.writeInt(batteryLevel);
		out.writeInt(currentFirmwareMajor);
		out.writeInt(currentFirmwareMinor);
		out.writeInt(currentFirmwareBeta);
		out.writeInt(countConnections);
	}
	
    public static Parcelable.Creator<Vehicle> CREATOR
        = new Parcelable.Creator<Vehicle>() {
		public Vehicle createFromParcel(Parcel in) {
		    return new Vehicle(in);
		}
		public Vehicle[] newArray(int size) {
		    return new Vehicle[size];
		}
    };
	
	/**
	 * Reads fields in the same order writeToParcel wrote them. Any change on one side must be
	 * mirrored on the other, or later fields are misread.
	 */
	public Vehicle(Parcel in) {
		tagMacAddress = in.readString();
		registration = in.readString();
		make = in.readString();
		model = in.readString();
		nickname = in.readString();
		vin = in.readString();
		// VehicleType parcels only its ordinal, so this goes through that enum's CREATOR.
		vehicleType = in.readParcelable(VehicleType.class.getClassLoader());
		iconId = ParcelUtils.readInteger(in);
		vehicleId = ParcelUtils.readLong(in);

		phoneConnectTime = ParcelUtils.readDate(in);
		batteryLevel = in.readInt();
		currentFirmwareMajor = in.readInt();
		currentFirmwareMinor = in.readInt();
		currentFirmwareBeta = in.readInt();
		countConnections = in.readInt();

	}
	

}
