/*
 * Describes one vehicle and can pass between Android components in a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order and with matching types,
 * because a Parcel holds no field names; booleans and dates go through ParcelUtils helpers. equals
 * and hashCode cover every field, so two instances are equal only when all values match, and
 * changing a mutable field changes the hash.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.util.ParcelUtils;

import java.util.Date;

public class Vehicle implements Parcelable {
	/**
	 * This field is final, as are the tag and date fields. The others are public and mutable,
	 * which matters when a Vehicle is a key in a hash set or map, since hashCode reads them all.
	 */
	public final long shortVehicleId;
	public String vehicleId;
	public String registration;
	public String vin;
	public String make;
	public String model;
	public String nickname;
	public float powerRatio;
	public VehicleType vehicleType;
	public boolean allowAllDrivers;
	public long primaryDriverShortUserId;
	public int iconId;
	public String policyNumber;
	public String groupId;
	public final String tagMacAddress;
	public final Date tagLinkDate;
	public final boolean tagIsActive;
    public final Date effectiveDate;
    public final Date expirationDate;
	public final Date startRecordingDate;

	/**
	 * Stores all twenty values in declaration order without checks or copies. Reference arguments
	 * may be null, and the Date objects stay shared with the caller.
	 */
	public Vehicle(long shortVehicleId, String vehicleId, String registration,
			String vin, String make, String model, String nickname,
			float powerRatio, VehicleType vehicleType, boolean allowAllDrivers,
			long primaryDriverShortUserId, int iconId, String policyNumber,
			String groupId, String tagMacAddress, Date tagLinkDate,
			boolean tagIsActive, Date effectiveDate, Date expirationDate, Date startRecordingDate) {
		this.shortVehicleId = shortVehicleId;
		this.vehicleId = vehicleId;
		this.registration = registration;
		this.vin = vin;
		this.make = make;
		this.model = model;
		this.nickname = nickname;
		this.powerRatio = powerRatio;
		this.vehicleType = vehicleType;
		this.allowAllDrivers = allowAllDrivers;
		this.primaryDriverShortUserId = primaryDriverShortUserId;
		this.iconId = iconId;
		this.policyNumber = policyNumber;
		this.groupId = groupId;
		this.tagMacAddress = tagMacAddress;
		this.tagLinkDate = tagLinkDate;
		this.tagIsActive = tagIsActive;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
		this.startRecordingDate = startRecordingDate;
	}

	/**
	 * Android finds this static field by the name CREATOR to rebuild Vehicle objects and arrays
	 * from a Parcel; each rebuild goes to the Parcel constructor.
	 */
	public static Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
		@Override
		public Vehicle createFromParcel(Parcel source) {
			return new Vehicle(source);
		}

		@Override
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are among the written values.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is the format. The Parcel constructor reads the same twenty values in the
	 * same sequence, so adding, removing or reordering a field here needs the same change there.
	 * Otherwise every later field is read from the wrong position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(shortVehicleId);
		dest.writeString(vehicleId);
		dest.writeString(registration);
		dest.writeString(vin);
		dest.writeString(make);
		dest.writeString(model);
		dest.writeString(nickname);
		dest.writeFloat(powerRatio);
		// The type is written as a nested Parcelable with the flags passed on, and read back with
		// VehicleType's class loader.
		dest.writeParcelable(vehicleType, flags);
		// Booleans and Dates use ParcelUtils encodings, so the reader must use the matching
		// ParcelUtils read method for each.
		ParcelUtils.writeBoolean(dest, allowAllDrivers);
		dest.writeLong(primaryDriverShortUserId);
		dest.writeInt(iconId);
		dest.writeString(policyNumber);
		dest.writeString(groupId);
		dest.writeString(tagMacAddress);
        ParcelUtils.writeDate(dest, tagLinkDate);
        ParcelUtils.writeBoolean(dest, tagIsActive);
        ParcelUtils.writeDate(dest, effectiveDate);
        ParcelUtils.writeDate(dest, expirationDate);
        ParcelUtils.writeDate(dest, startRecordingDate);

	}

	/**
	 * Mirrors writeToParcel: each read takes the next value, so the sequence must match the write
	 * sequence exactly. For example, reading policyNumber before iconId would put values into the
	 * wrong fields.
	 */
	public Vehicle(Parcel source) {
		this.shortVehicleId = source.readLong();
		this.vehicleId = source.readString();
		this.registration = source.readString();
		this.vin = source.readString();
		this.make = source.readString();
		this.model = source.readString();
		this.nickname = source.readString();
		this.powerRatio = source.readFloat();
		// Passing VehicleType's class loader lets the Parcel find that class while unmarshalling;
		// the cast assumes the stored object is a VehicleType.
		this.vehicleType = (VehicleType) source
				.readParcelable(VehicleType.class.getClassLoader());
		this.allowAllDrivers = ParcelUtils.readBoolean(source);
		this.primaryDriverShortUserId = source.readLong();
		this.iconId = source.readInt();
		this.policyNumber = source.readString();
		this.groupId = source.readString();
		this.tagMacAddress = source.readString();
		this.tagLinkDate = ParcelUtils.readDate(source);
		this.tagIsActive = ParcelUtils.readBoolean(source);
        this.effectiveDate = ParcelUtils.readDate(source);
        this.expirationDate = ParcelUtils.readDate(source);
		this.startRecordingDate = ParcelUtils.readDate(source);
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a plain Vehicle.
	 * Primitive fields are checked before the nullable references, and two nulls count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Vehicle vehicle = (Vehicle) o;

		if (shortVehicleId != vehicle.shortVehicleId) return false;
		// Uses Float.compare instead of ==, so NaN equals NaN while 0.0f and -0.0f differ.
		if (Float.compare(vehicle.powerRatio, powerRatio) != 0) return false;
		if (allowAllDrivers != vehicle.allowAllDrivers) return false;
		if (primaryDriverShortUserId != vehicle.primaryDriverShortUserId)
			return false;
		if (iconId != vehicle.iconId) return false;
		if (tagIsActive != vehicle.tagIsActive) return false;
		if (vehicleId != null ? !vehicleId.equals(vehicle.vehicleId)
				: vehicle.vehicleId != null)
			return false;
		if (registration != null ? !registration.equals(vehicle.registration)
				: vehicle.registration != null)
			return false;
		if (vin != null ? !vin.equals(vehicle.vin) : vehicle.vin != null)
			return false;
		if (make != null ? !make.equals(vehicle.make) : vehicle.make != null)
			return false;
		if (model != null ? !model.equals(vehicle.model)
				: vehicle.model != null)
			return false;
		if (nickname != null ? !nickname.equals(vehicle.nickname)
				: vehicle.nickname != null)
			return false;
		// Compared by identity, so both must point to the same VehicleType object or both be null.
		if (vehicleType != vehicle.vehicleType)
			return false;
		if (policyNumber != null ? !policyNumber.equals(vehicle.policyNumber)
				: vehicle.policyNumber != null)
			return false;
		if (groupId != null ? !groupId.equals(vehicle.groupId)
				: vehicle.groupId != null)
			return false;
		if (tagMacAddress != null ? !tagMacAddress
				.equals(vehicle.tagMacAddress) : vehicle.tagMacAddress != null)
			return false;
		if (tagLinkDate != null ? !tagLinkDate.equals(vehicle.tagLinkDate)
				: vehicle.tagLinkDate != null)
			return false;
        if (effectiveDate != null ? !effectiveDate.equals(vehicle.effectiveDate)
                : vehicle.effectiveDate != null)
            return false;
        if (expirationDate != null ? !expirationDate.equals(vehicle.expirationDate)
                : vehicle.expirationDate != null)
            return false;
		return startRecordingDate != null ? startRecordingDate.equals(vehicle.startRecordingDate)
				: vehicle.startRecordingDate == null;
	}

	/**
	 * Folds the same twenty fields that equals checks using the multiply-by-31 pattern, so equal
	 * Vehicles give equal hashes.
	 */
	@Override
	public int hashCode() {
		// A long becomes an int by XOR of its high and low 32 bits; for example, 4294967297 (2^32
		// + 1) gives 1 XOR 1 = 0.
		int result = (int) (shortVehicleId ^ (shortVehicleId >>> 32));
		result = 31 * result + (vehicleId != null ? vehicleId.hashCode() : 0);
		result = 31 * result
				+ (registration != null ? registration.hashCode() : 0);
		result = 31 * result + (vin != null ? vin.hashCode() : 0);
		result = 31 * result + (make != null ? make.hashCode() : 0);
		result = 31 * result + (model != null ? model.hashCode() : 0);
		result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
		// Both +0.0f and -0.0f hash to 0, and Float.floatToIntBits gives every NaN the same bits.
		// This agrees with Float.compare in equals, since unequal objects may share a hash.
		result = 31 * result
				+ (powerRatio != +0.0f ? Float.floatToIntBits(powerRatio) : 0);
		result = 31 * result
				+ (vehicleType != null ? vehicleType.hashCode() : 0);
		result = 31 * result + (allowAllDrivers ? 1 : 0);
		result = 31 * result
				+ (int) (primaryDriverShortUserId ^ (primaryDriverShortUserId >>> 32));
		result = 31 * result + iconId;
		result = 31 * result
				+ (policyNumber != null ? policyNumber.hashCode() : 0);
		result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
		result = 31 * result
				+ (tagMacAddress != null ? tagMacAddress.hashCode() : 0);
		result = 31 * result + (tagLinkDate != null ? tagLinkDate.hashCode() : 0);
		result = 31 * result + (tagIsActive ? 1 : 0);
        result = 31 * result + (effectiveDate != null ? effectiveDate.hashCode() : 0);
        result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
		result = 31 * result + (startRecordingDate != null ? startRecordingDate.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// A quoted string field that is null prints as 'null', the same as the text null.
		return "Vehicle{" +
				"shortVehicleId=" + shortVehicleId +
				", vehicleId='" + vehicleId + '\'' +
				", registration='" + registration + '\'' +
				", vin='" + vin + '\'' +
				", make='" + make + '\'' +
				", model='" + model + '\'' +
				", nickname='" + nickname + '\'' +
				", powerRatio=" + powerRatio +
				", vehicleType=" + vehicleType +
				", allowAllDrivers=" + allowAllDrivers +
				", primaryDriverShortUserId=" + primaryDriverShortUserId +
				", iconId=" + iconId +
				", policyNumber='" + policyNumber + '\'' +
				", groupId='" + groupId + '\'' +
				", tagMacAddress='" + tagMacAddress + '\'' +
				", tagLinkDate=" + tagLinkDate +
				", tagIsActive=" + tagIsActive +
                ", effectiveDate=" + effectiveDate +
                ", expirationDate=" + expirationDate +
				", startRecordingDate=" + startRecordingDate +
				'}';
	}
}
