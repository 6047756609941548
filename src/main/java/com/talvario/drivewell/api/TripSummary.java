/*
 * Holds a summary of one recorded trip: its id, processing sequence, hide flag, start and end
 * positions, map-matched distance, time zone, state and the tag's MAC address. The fields are
 * public and mutable. They are filled field by field, by the full constructor, by copying another
 * summary, or from a Parcel. Gson maps the JSON key utc_offset onto tz. equals and hashCode cover
 * the same nine fields, so the two stay consistent.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.common.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class TripSummary implements Parcelable {

	public String driveId;
	public int processingSequence;
	public boolean hide;
	public DateTimePosition start;
	public DateTimePosition end;
	public float distanceMapmatchedKm;
	@SerializedName("utc_offset") public TimeZone tz;
	public TripState tripState;
	public String tagMacAddress;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// floatToIntBits matches equals, which compares distances by bit pattern rather than with
		// ==. As a result NaN equals NaN and 0.0 differs from -0.0.
		result = prime * result + Float.floatToIntBits(distanceMapmatchedKm);
		result = prime * result + ((driveId == null) ? 0 : driveId.hashCode());
		result = prime * result
				+ ((tripState == null) ? 0 : tripState.hashCode());
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (hide ? 1231 : 1237);
		result = prime * result + processingSequence;
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result
				+ ((tagMacAddress == null) ? 0 : tagMacAddress.hashCode());
		result = prime * result
				+ ((tz == null) ? 0 : tz.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripSummary other = (TripSummary) obj;
		if (Float.floatToIntBits(distanceMapmatchedKm) != Float
				.floatToIntBits(other.distanceMapmatchedKm))
			return false;
		if (driveId == null) {
			if (other.driveId != null)
				return false;
		} else if (!driveId.equals(other.driveId))
			return false;
		// Enum constants are singletons, so comparing references is enough.
		if (tripState != other.tripState)
			return false;
		if (end == null) {
			if (other.end != null)
				return false;
		} else if (!end.equals(other.end))
			return false;
		if (hide != other.hide)
			return false;
		if (processingSequence != other.processingSequence)
			return false;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (!start.equals(other.start))
			return false;
		if (tagMacAddress == null) {
			if (other.tagMacAddress != null)
				return false;
		} else if (!tagMacAddress.equals(other.tagMacAddress))
			return false;
		if (tz == null) {
			if (other.tz != null)
				return false;
		} else if (!tz.equals(other.tz))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// tz must be non-null here. start and end print their timestamps in milliseconds, or
		// "null" when the position or its timestamp is absent.
		return "TripSummary [driveId=" + StringUtils.getShortenedString(driveId) + ", seq=" + processingSequence + ", hide=" + hide
				+ ", tz=" + tz.getID() + ", start=" + ((start != null && start.ts != null) ? start.ts.getTime() : "null")
				+ ", end=" + ((end != null && end.ts != null) ? end.ts.getTime() : "null") + ", km="
				+ distanceMapmatchedKm + ", state=" + tripState + ", mac=" + tagMacAddress + "]";
	}

	public TripSummary() {

	}

	public TripSummary(String driveId, int processingSequence, boolean hide,TimeZone tz,
			DateTimePosition start, DateTimePosition end,
			float distanceMapmatchedKm, TripState tripState, String tagMacAddress) {
		this.driveId = driveId;
		this.processingSequence = processingSequence;
		this.hide = hide;
		this.tz = tz;
		this.start = start;
		this.end = end;
		this.distanceMapmatchedKm = distanceMapmatchedKm;
		this.tripState = tripState;
		this.tagMacAddress = tagMacAddress;
	}

	/**
	 * This is a shallow copy: start, end and tz are shared with oldSummary, so mutating those
	 * objects affects both summaries.
	 */
	public TripSummary(TripSummary oldSummary) {
		this.driveId = oldSummary.driveId;
		this.processingSequence = oldSummary.processingSequence;
		this.hide = oldSummary.hide;
		this.start = oldSummary.start;
		this.end = oldSummary.end;
		this.distanceMapmatchedKm = oldSummary.distanceMapmatchedKm;
		this.tz = oldSummary.tz;
		this.tripState = oldSummary.tripState;
		this.tagMacAddress = oldSummary.tagMacAddress;
	}
	
	/**
	 * Returns end minus start in milliseconds, for example 61,000 − 1,000 = 60,000. It returns 0
	 * when either position or its timestamp is missing, and a negative value if start is later
	 * than end.
	 */
	public long getDurationMillis() {
		if (start == null || end == null || start.ts == null || end.ts == null) {
			return 0L;
		} else {
		    return end.ts.getTime() - start.ts.getTime();
		}
	}

	public static Parcelable.Creator<TripSummary> CREATOR = new Parcelable.Creator<TripSummary>() {

		@Override
		public TripSummary createFromParcel(Parcel parcel) {
			return new TripSummary(parcel);
		}

		@Override
		public TripSummary[] newArray(int size) {
			return new TripSummary[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(driveId);
        parcel.writeInt(processingSequence);
        parcel.writeInt(hide ? 1 : 0);
        parcel.writeParcelable(start, flags);
        parcel.writeParcelable(end, flags);
        parcel.writeFloat(distanceMapmatchedKm);
        // The time zone travels as its ID string and is rebuilt with TimeZone.getTimeZone, so tz
        // must be non-null when writing.
        parcel.writeString(tz.getID());
        parcel.writeParcelable(tripState, flags);
        parcel.writeString(tagMacAddress);
    }

	/**
	 * Reads in the same order writeToParcel writes. An unrecognised zone ID comes back as GMT, per
	 * TimeZone.getTimeZone.
	 */
	public TripSummary(Parcel parcel) {
		driveId = parcel.readString();
		processingSequence = parcel.readInt();
		hide = (parcel.readInt() == 1);
		start = parcel.readParcelable(DateTimePosition.class.getClassLoader());
		end = parcel.readParcelable(DateTimePosition.class.getClassLoader());
		distanceMapmatchedKm = parcel.readFloat();
		tz = TimeZone.getTimeZone(parcel.readString());
		tripState = parcel.readParcelable(TripState.class.getClassLoader());
		tagMacAddress = parcel.readString();
	}

}
