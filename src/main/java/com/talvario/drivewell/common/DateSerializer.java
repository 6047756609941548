/*
 * Gson calls serialize for every Date field. Each call uses a fresh UTC formatter, so the output
 * never depends on the device's zone.
 */
package com.talvario.drivewell.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates as ISO 8601 in UTC with milliseconds, for example 2018-03-01T08:15:00.000Z, which
 * DateDeserializer reads back.
 */
public class DateSerializer implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // The Z is a quoted literal, not a zone pattern, so it is correct only because the zone is
        // set to UTC on the next line.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(formatter.format(src));
    }
}
