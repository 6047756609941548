/*
 * Lets service-internal code record a battery level against a tag MAC address.
 */
package com.talvario.drivewell.common;

public interface CmtBoundServiceInternalIF {
	public void setTagBatteryLevel(String macAddress, int level);
}
