package com.talvario.drivewell.datamodel.types;

import java.util.Date;
import java.util.List;

/**
 * Holds a list of device entries on top of the transient HTTP fields from AppServerResponse. Each
 * entry has an id, a nickname, three dates and a push-token flag; toString prints the list.
 */
public class DeviceSettingsResponse extends AppServerResponse {
	/**
	 * This is a non-static inner class, so creating one with new needs an enclosing
	 * DeviceSettingsResponse instance.
	 */
	class DeviceSettings {
		String deviceId;
		String deviceNickname;
		Date authorizedDate;
		Date lastRequestDate;
		Date lastUploadDate;
		boolean hasPushToken;

		/** super simple constructor to quickly set values  */
		public DeviceSettings(String deviceId, String deviceNickname,
				Date authorizedDate, Date lastRequestDate, Date lastUploadDate,
				boolean hasPushToken) {
			super();
			this.deviceId = deviceId;
			this.deviceNickname = deviceNickname;
			this.authorizedDate = authorizedDate;
			this.lastRequestDate = lastRequestDate;
			this.lastUploadDate = lastUploadDate;
			this.hasPushToken = hasPushToken;
		}

		@Override
		public String toString() {
			return "DeviceSettings [deviceId=" + deviceId
					+ ", deviceNickname=" + deviceNickname
					+ ", authorizedDate=" + authorizedDate
					+ ", lastRequestDate=" + lastRequestDate
					+ ", lastUploadDate=" + lastUploadDate
					+ ", hasPushToken=" + hasPushToken + "]";
		}
	}

	/**
	 * Package-private with no accessor, so outside this package the list shows up only through
	 * toString.
	 */
	List<DeviceSettings> devices;

	@Override
	public String toString() {
		return "DeviceSettingsResponse [devices=" + devices + "]";
	}

}
