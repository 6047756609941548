/*
 * Bundles the settings and status a device reports about itself into one immutable object. Most
 * values come from the caller, while the OS label, device model, uptime and language are filled in
 * at construction time. Every field is final and there are no setters, so each report needs a
 * fresh instance; toString serves logging.
 */
package com.talvario.drivewell.datamodel.types;

import android.os.Build;
import android.os.SystemClock;

import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.tuple.DeviceTuple;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.talvario.drivewell.service.types.LocationPermissionState;

import java.util.List;

public class DeviceSettingsRequest {
	final String deviceOs = "ANDROID";
	final String pushToken;
	/**
	 * Taken from the running handset's model string, not from the caller.
	 */
	final String deviceNickname = Build.MODEL;
	final boolean useNotificationsForInvites;
	final boolean useNotificationsForFriendMessages;
	final boolean uploadWifiOnly;
	final boolean useNotificationsForNewResults;
	final String locale;
	final boolean hasGyro;
	final String bundleId;
	/**
	 * Milliseconds since boot, not counting deep sleep. The value is captured when the object is
	 * built, because field initializers run before the constructor body.
	 */
	final long uptime = SystemClock.uptimeMillis();
	final int waitingTrips;
	final int waitingLogs;
	final DeviceTuple device;
	final List<NonStartReasons> nonStartReasons;
	final LocationPermissionState locationPermissionState;
	final SdkConfigTuple extraInfo;
	final boolean useNotificationsForBadges;

    /**
     * The six boolean parameters in a row follow a different order from the fields, with new
     * results first and badges fifth. Positional callers must match this signature, not the field
     * list, since a swap still compiles.
     */
    public DeviceSettingsRequest(String pushToken, boolean useNotificationsForNewResults,
			boolean useNotificationsForInvites, boolean useNotificationsForFriendMessages,
			boolean useNotificationsForBadges, boolean uploadWifiOnly, boolean hasGyro,
	   String bundleId, int waitingTrips, int waitingLogs, DeviceTuple device,
			List<NonStartReasons> nonStartReasons, LocationPermissionState locationPermissionState,
			SdkConfigTuple extraInfo) {
		this.pushToken = pushToken;
		this.useNotificationsForInvites = useNotificationsForInvites;
		this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
		this.useNotificationsForNewResults = useNotificationsForNewResults;
		this.useNotificationsForBadges = useNotificationsForBadges;
		this.uploadWifiOnly = uploadWifiOnly;
		// Locale is not a parameter; it is looked up through StringUtils.getLanguage when the
		// request is built.
		this.locale = StringUtils.getLanguage();
		this.hasGyro = hasGyro;
		this.bundleId = bundleId;
		this.waitingTrips = waitingTrips;
		this.waitingLogs = waitingLogs;
		this.device = device;
		this.nonStartReasons = nonStartReasons;
		this.locationPermissionState = locationPermissionState;
		this.extraInfo = extraInfo;
	}

	/**
	 * Prints every field except hasGyro and useNotificationsForBadges.
	 */
	@Override
	public String toString() {
		return "DeviceSettingsRequest [deviceOs=" + deviceOs + ", pushToken="
				+ pushToken + ", deviceNickname=" + deviceNickname
				+ ", useNotificationsForInvites="
				+ useNotificationsForInvites
				+ ", useNotificationsForFriendMessages="
				+ useNotificationsForFriendMessages + ", uploadWifiOnly="
				+ uploadWifiOnly + ", useNotificationsForNewResults="
				+ useNotificationsForNewResults + ", locale=" + locale
				+ ", bundleId=" + bundleId + ", uptime=" + uptime
				+ ", waitingTrips=" + waitingTrips
				+ ", waitingLogs=" + waitingLogs + ", device="
				+ device + ", nonStartReasons=" + nonStartReasons
				+ ", locationPermissionState=" + locationPermissionState
				+ ", extraInfo=" + extraInfo + "]";
	}
}
