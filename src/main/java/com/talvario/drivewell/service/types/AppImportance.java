/*
 * Converts a raw process importance code into a coarse AppImportance bucket through a single
 * switch.
 */
package com.talvario.drivewell.service.types;

public enum AppImportance {
    FOREGROUND,
    FOREGROUND_SERVICE,
    VISIBLE,
    CACHED,
    TOP_SLEEPING,
    SERVICE,
    OTHER,
    PERCEPTIBLE,
    NOT_FOUND;

    // maps ActivityManager.RunningAppProcessInfo importance levels
    public static AppImportance getAppImportance(int importance)
    {
        // Two different codes each lead to TOP_SLEEPING and to PERCEPTIBLE. Any code not listed,
        // such as 0 or 1000, falls to OTHER, so NOT_FOUND never comes from this method.
        switch (importance) {
            case 125:
                return FOREGROUND_SERVICE;
            case 100:
                return FOREGROUND;
            case 200:
                return VISIBLE;
            case 400:
                return CACHED;
            case 300:
                return SERVICE;
            case 325:
            case 150:
                return TOP_SLEEPING;
            case 230:
            case 130:
                return PERCEPTIBLE;
            default:
                return OTHER;
        }
    }
}
