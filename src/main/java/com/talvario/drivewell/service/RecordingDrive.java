/*
 * Holds the state of one drive being recorded: its id, last update time, start method, location
 * and distance, plus the tag values it was started with. One constructor starts a new drive from a
 * start/stop tuple, the other rebuilds one from stored values. isRestartable() uses the age of
 * lastUpdateTs to decide whether the drive may be resumed.
 */
package com.talvario.drivewell.service;

import android.support.annotation.NonNull;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class RecordingDrive {

	final String driveId; // can be either GUID or from user input
	long lastUpdateTs;
	DriveStartStopMethod startMethod;
	boolean hasStartLocation;
	Location currentLocation;
	
	final int tagTripNumber;
	
	final String tagMacAddress;
	
	final int tagIndex;


	long lastSeenTs = 0;
	
	float tripDistance;
	
	RecordingDrive(StartStopTuple triggeringTuple, String macAddress, int tripNumber, int tagIndex) {
		// A null or invalid input id falls back to a random upper-case UUID. Locale.US keeps the
		// case mapping independent of the device locale.
		if (triggeringTuple.driveId == null || !isValidDriveId(triggeringTuple.driveId)) {
			driveId = UUID.randomUUID().toString().toUpperCase(Locale.US);
		} else {
			CLog.i("RecordingDrive", "Using inputted driveId " + triggeringTuple.driveId); // this tells us the id is valid and being used
			driveId = triggeringTuple.driveId;
		}
		lastUpdateTs = Clock.now();
		startMethod = triggeringTuple.method;
		hasStartLocation = false;
		currentLocation = null;
		tripDistance = 0f;
		tagMacAddress = macAddress;
		tagTripNumber = tripNumber;
		this.tagIndex = tagIndex;
	}
	
	/**
	 * Constructor taking every stored value
	 */
	RecordingDrive(String driveId, long lastUpdateTS, DriveStartStopMethod startMethod, boolean hasStartLocation, Location currentLocation, float tripDistance, String macAddress, int tripNumber, int tagIndex) {
		this.driveId = driveId;
		this.lastUpdateTs = lastUpdateTS;
		this.startMethod = startMethod;
		this.hasStartLocation = hasStartLocation;
		this.currentLocation = currentLocation;
		this.tripDistance = tripDistance;
		tagMacAddress = macAddress;
		tagTripNumber = tripNumber;
		this.tagIndex = tagIndex;
	}
	
	@Override
	public String toString() {
		return "RecordingDrive [driveId=" + driveId + ", lastUpdateTS=" + lastUpdateTs + ", startMethod=" + startMethod
				+ ", hasStartLocation=" + hasStartLocation + ", currentLocation=" + currentLocation + ", tripDistance="
				+ tripDistance + ", tagMacAddress=" + tagMacAddress + ", tagTripNumber=" + tagTripNumber + "]";
	}

	/**
	 * check whether the drive could be restarted based on the last update time
	 */
	boolean isRestartable() {

		try {
			long restartableMaxMinutes = AppConfiguration.getPreferenceAsLong(Sp.get(), 10, "is_restartable_max_minutes", "10");
			// The difference is treated as milliseconds. For a drive last updated 12 minutes ago,
			// 720000 / 60 / 1000 = 12, which exceeds the default limit of 10, so the drive is not
			// restartable.
			long minutesSinceLastUpdate = ((Clock.now() - lastUpdateTs) / 60 / 1000);
			// A negative age, where lastUpdateTs lies after the current clock, also counts as not
			// restartable.
			if (minutesSinceLastUpdate < 0 || minutesSinceLastUpdate > restartableMaxMinutes) {
				CLog.i("RecordingDrive", "drive is not restartable driveId=" + driveId);
				return false;
			}
			CLog.i("RecordingDrive", "drive is restartable driveId=" + driveId);
			return true;
		} catch (Exception e) {
			CLog.e("RecordingDrive", "isRestartable", e);
		}

		return false;
	}

	/**
	 * The + needs at least one character, so an empty id is invalid.
	 */
	public static boolean isValidDriveId(@NonNull String driveId) {
		// only letters, digits and dashes are allowed
		return Pattern.compile("^[a-zA-Z0-9-]+$").matcher(driveId).matches();
	}
}
