/*
 * Turns a JSON string into a TimeZone. A value with three colon-separated parts (H:m:s) becomes a
 * "GMT±HH:mm" id, and any other string is passed to TimeZone.getTimeZone unchanged.
 */
package com.talvario.drivewell.common;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneDeserializer implements JsonDeserializer<TimeZone>
{
    private static final String TAG ="TimeZoneDeserializer";

    @Override
    public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        String s = json.getAsString();
        if (s == null) return null;

        // make decision based on format
        // if it looks like HH:mm:ss then convert the offset to a GMT+HH:mm id
        String[] oo = s.split("[:]");
        // Example: "-05:30:00" gives t = (5*60+30)*60 = 19800, negated to -19800. The sign is then
        // "-", m = 330, h = 5, m = 30, giving "GMT-05:30". Seconds are dropped by the integer
        // division.
        if (oo.length == 3) {
            try {
                int h = Integer.parseInt(oo[0]);
                int m = Integer.parseInt(oo[1]);
                int ss = Integer.parseInt(oo[2]);
                int t = Math.abs(h) * 60 + m;
                t = t * 60 + ss;
                // The sign is taken from the hour text, so "-00:30:00" still comes out negative
                // even though h is 0.
                if (oo[0].startsWith("-")) t = -t;
                String sign = t < 0 ? "-" : "+";
                t = Math.abs(t);
                m = t / 60;
                h = m / 60;
                m = m % 60;

                s = String.format(Locale.US, "GMT%s%02d:%02d", sign, h, m);
            } catch (NumberFormatException ex) {
                Log.w(TAG, "not parseable " + s);
                return null;
            }
        }

        return TimeZone.getTimeZone(s);
    }

}
