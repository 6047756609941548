/*
 * Gson adapter that reads a JSON number and passes it to AppServerErrorCode.fromKey. An unknown
 * number therefore becomes a null value rather than a parse error.
 */
package com.talvario.drivewell.datamodel.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {
    @Override
    public AppServerErrorCode deserialize(JsonElement json,
                                          Type type, JsonDeserializationContext context) {
        return AppServerErrorCode.fromKey(json.getAsInt());
    }
}
