/*
 * Outgoing payload describing this device to the server: its OS and nickname, push token,
 * notification and Wi-Fi upload preferences, locale and gyroscope presence. The constructor fills
 * in the OS, nickname and locale itself, and the caller supplies the rest.
 */
package com.talvario.drivewell.model.types;

import android.os.Build;

import com.talvario.drivewell.common.StringUtils;

public class DeviceSettingsRequest {
	final String deviceOs; 
	final String pushToken;
	final String deviceNickname;
	final boolean useNotificationsForInvites; 
	final boolean useNotificationsForFriendMessages; 
	final boolean uploadWifiOnly;
	final boolean useNotificationsForNewResults;
	final String locale;
	final boolean useNotificationsForBadges;
	final boolean hasGyro;
	
	/**
	 * The argument order differs from the field order: new-results comes second, before invites.
	 * The adjacent boolean arguments are easy to swap silently.
	 */
	public DeviceSettingsRequest(String pushToken, boolean useNotificationsForNewResults, boolean useNotificationsForInvites, boolean useNotificationsForFriendMessages, boolean useNotificationsForBadges, boolean uploadWifiOnly, boolean hasGyro) {
		// Fixed literal. toString prints the same text directly rather than reading this field.
		this.deviceOs = "ANDROID";
		// Build.MODEL is the device's model name, which serves as the nickname sent to the server.
		this.deviceNickname = Build.MODEL;
		this.pushToken = pushToken;
		this.useNotificationsForInvites = useNotificationsForInvites;
		this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
		this.useNotificationsForNewResults = useNotificationsForNewResults;
		this.useNotificationsForBadges = useNotificationsForBadges;
		this.uploadWifiOnly = uploadWifiOnly;
		// Locale comes from StringUtils.getLanguage() when the request is built, not from the
		// caller.
		this.locale = StringUtils.getLanguage();
		this.hasGyro = hasGyro;
	}

	@Override
	public String toString() {
		return "DeviceSettingsRequest [deviceOs=ANDROID, pushToken=" + pushToken + ", deviceNickname=" + deviceNickname + ", useNotificationsForInvites=" + useNotificationsForInvites + ", useNotificationsForFriendMessages=" + useNotificationsForFriendMessages + ", uploadWifiOnly=" + uploadWifiOnly + ", useNotificationsForNewResults=" + useNotificationsForNewResults + ", locale=" + locale + "]";
	}
}
