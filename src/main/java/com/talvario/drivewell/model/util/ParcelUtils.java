package com.talvario.drivewell.model.util;

import android.os.Parcel;

import java.util.Date;

/** null-aware utility methods for (un)marshalling optional primitive types onto and off of Parcels */
public class ParcelUtils {
	// note: by explicitly accepting and returning e.g. Integer objects rather than int primitives we track
	// the difference between the absence of a value (null) and the presence of a non-null value.
	public static void writeBoolean(Parcel p, Boolean b) {
		// -1 marks null, so one int slot holds three states.
		if (b == null) {
			p.writeInt(-1);
		}
		else if (b) {
			p.writeInt(1);
		}
		else {
			p.writeInt(0);
		}
	}

	public static Boolean readBoolean(Parcel p) {
		int i = p.readInt();
		// Any value other than -1 or 1 reads as false.
		return (i == -1) ? null : (i == 1) ? true : false;
	}
	
	public static void writeInteger(Parcel p, Integer i) {
		if (i == null) {
			p.writeInt(-1);
		}
		else {
			p.writeInt(i);
		}
	}
	
	public static Integer readInteger(Parcel p) {
		int i = p.readInt();
		return (i == -1) ? null : i;
	}
	
	public static void writeDate(Parcel p, Date date) {
    	// 0 marks a null date, matching the check in readDate.
    	if (date == null) {
    		p.writeLong(0);
    	} else {
    		p.writeLong(date.getTime());
    	}
	}
	public static Date readDate(Parcel p) {
		long t = p.readLong();
		return (t == 0) ? null : new Date(t);
	}

	public static void writeLong(Parcel out, Long value) {
		if (value == null) {
			// -1 marks null, matching readLong.
			out.writeLong(-1);
		} else {
			out.writeLong(value);
		}
	}
	
	public static Long readLong(Parcel in) {
		long value = in.readLong();
		return (value == -1) ? null : Long.valueOf(value);
	}
}
