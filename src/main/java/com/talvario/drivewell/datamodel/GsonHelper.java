/*
 * One Gson is built when the class loads and is shared by every caller of getGson. A Gson is
 * immutable once created and can be used from several threads.
 */
package com.talvario.drivewell.datamodel;

import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerErrorCodeDeserializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

/**
 * The Gson set up for the app server's JSON: snake_case names, the server's date and time zone
 * forms, and numeric error codes.
 */
public class GsonHelper {

    /**
     * Date and TimeZone each get a serializer and a deserializer, and Gson uses one for writing
     * and the other for reading. Snake-case naming maps a field such as photoUrl to photo_url.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Date.class, new DateSerializer())
            .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
            .registerTypeAdapter(TimeZone.class, new TimeZoneSerializer())
            .registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Static access only.
     */
    private GsonHelper() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
