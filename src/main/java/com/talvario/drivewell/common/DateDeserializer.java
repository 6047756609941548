/*
 * Gson calls deserialize for every Date field. JSON null gives null. A number is taken as seconds
 * and may have a fraction. A string is tried against FORMATS in order, and the first strict match
 * wins; if none matches, a JsonParseException is thrown.
 */
package com.talvario.drivewell.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's dates: ISO 8601 date-times (with or without milliseconds and with a Z or a
 * numeric offset), plain yyyy-MM-dd dates, or numbers of epoch seconds.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    /**
     * The order matters because parse(String) succeeds on a matching prefix, so "yyyy-MM-dd" alone
     * would accept any date-time and drop its time; the fuller patterns must come first.
     */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // Seconds become milliseconds, for example 1520000000.5 becomes 1520000000500.
            return new Date((long) (primitive.getAsDouble() * 1000));
        }
        String s = primitive.getAsString();
        for (String format : FORMATS) {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and is not safe to share across threads.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Patterns without XXX carry no offset, so those strings are read as UTC.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            parser.setLenient(false);
            try {
                return parser.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new JsonParseException("Unparseable date: " + s);
    }
}
