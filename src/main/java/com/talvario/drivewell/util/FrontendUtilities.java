/*
 * Static helpers that format numbers and dates for display and convert kilometres to miles.
 */
package com.talvario.drivewell.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FrontendUtilities {
    /**
     * One shared formatter writes UTC time with a literal Z suffix, for example
     * "2020-01-02T03:04:05Z".
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Truncates rather than rounds: 3.14159 with 2 places gives 314.159, cut to 314, then 3.14.
     * With 0 places, 7.9 gives "7". A whole result keeps one decimal, so 5 with 2 places gives
     * "5.0".
     */
    public static String toStringWithMaxDecimalPlaces(float value, int numPlaces) {
        if(numPlaces==0) {
            return String.valueOf((long)value);
        }
        double multiplier = Math.pow(10, numPlaces);
        return String.valueOf(((long) (value*multiplier))/multiplier);
    }

    /**
     * Math.round on a float rounds halves up: 2.5 gives "3" and -2.5 gives "-2".
     */
    public static String roundToString(float value) {
        return "" + Math.round(value);
    }

    public static String getFormattedDate(Date date) {
        return df.format(date);
    }

    public static DateFormat getShortDateFormatter(String timezone) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf;
        // Japanese devices get the day suffix appended. Each call builds a new formatter.
        if(locale.getCountry().equals("JP")) {
            sdf = new SimpleDateFormat("MMM dd日", locale);
        }
        else {
            sdf = new SimpleDateFormat("MMM dd", locale);
        }
        sdf.setTimeZone(getTimeZomeFromOffset(timezone));
        return sdf;
    }

    public static DateFormat getTimeDateFormatter(String timezone) {
        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        sdf.setTimeZone(getTimeZomeFromOffset(timezone));
        return sdf;
    }

    /**
     * Drops the last three characters and prefixes GMT, so "+05:30" becomes "GMT+05". A string
     * shorter than three characters throws StringIndexOutOfBoundsException.
     */
    public static TimeZone getTimeZomeFromOffset(String timezoneOffset) {
        String tz = "GMT" + timezoneOffset.substring(0,timezoneOffset.length()-3);
        return TimeZone.getTimeZone(tz);
    }

    public static float kilometersToMiles(float km) {
        // For example, 10 km gives about 6.2137 miles.
        return (float)(km*0.62137);
    }
}
