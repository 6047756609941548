package com.talvario.drivewell.common;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zone helpers.
 */
public class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    /**
     * The device zone's offset from UTC at the given time, daylight saving included, as
     * [-]HH:mm:ss; for example "02:00:00" or "-04:30:00". TimeZoneDeserializer reads this form.
     */
    public static String getTZStringWithDST(long time) {
        int offsetSeconds = TimeZone.getDefault().getOffset(time) / 1000;
        String sign = offsetSeconds < 0 ? "-" : "";
        offsetSeconds = Math.abs(offsetSeconds);
        return String.format(Locale.US, "%s%02d:%02d:%02d", sign, offsetSeconds / 3600, offsetSeconds / 60 % 60, offsetSeconds % 60);
    }
}
