/*
 * Server response listing the devices tied to the account, each with its id, nickname,
 * authorization date, last request and upload dates, and whether it has a push token.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;
import java.util.List;

public class DeviceSettingsResponse extends AppServerResponse {
	/**
	 * No constructor here sets this list, so it holds only what populates the response and may be
	 * null.
	 */
	List<DeviceSettings> devices;
	
	@Override
	public String toString() {
		return "DeviceSettingsResponse [devices=" + devices + "]";
	}

	/**
	 * This is a non-static inner class, so every instance needs an enclosing
	 * DeviceSettingsResponse to exist.
	 */
	class DeviceSettings {
		String deviceId;
		String deviceNickname;
    	Date authorizedDate;
    	Date lastRequestDate;
    	Date lastUploadDate;
    	boolean hasPushToken;
    	
		public DeviceSettings(String deviceId, String deviceNickname, Date authorizedDate, Date lastRequestDate, Date lastUploadDate, boolean hasPushToken) {
			this.deviceId = deviceId;
			this.deviceNickname = deviceNickname;
			this.authorizedDate = authorizedDate;
			this.lastRequestDate = lastRequestDate;
			this.lastUploadDate = lastUploadDate;
			this.hasPushToken = hasPushToken;
		}

		@Override
		public String toString() {
			return "DeviceSettings [deviceId=" + deviceId + ", deviceNickname=" + deviceNickname + ", authorizedDate=" + authorizedDate + ", lastRequestDate=" + lastRequestDate + ", lastUploadDate=" + lastUploadDate + ", hasPushToken=" + hasPushToken + "]";
		}
	}
}
