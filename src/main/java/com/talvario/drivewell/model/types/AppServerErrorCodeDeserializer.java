package com.talvario.drivewell.model.types;

import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;

import java.lang.reflect.Type;

/**
 * Maps the raw JSON value through fromKey, so unknown codes deserialize as null.
 */
public class AppServerErrorCodeDeserializer implements j<AppServerErrorCode> {
	@Override
	public AppServerErrorCode deserialize(k json, Type typeOfT, i context) {
		return AppServerErrorCode.fromKey(json.e());
	}
}
