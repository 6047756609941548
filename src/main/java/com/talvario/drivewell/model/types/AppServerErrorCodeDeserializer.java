/*
 * Gson adapter that turns a JSON integer into an AppServerErrorCode through fromKey. An unknown
 * number yields null rather than an exception.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {
	@Override
	public AppServerErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return AppServerErrorCode.fromKey(json.getAsInt());
	}
}
