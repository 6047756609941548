package com.talvario.drivewell.types;

/**
 * The default distance unit: fixed to km or miles, or chosen by the device's country.
 */
public enum MilesKmPreference {
    LOCALE, KM, MILES
}
