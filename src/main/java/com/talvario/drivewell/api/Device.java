/*
 * Process-wide fake-environment flag, written under the class lock and read without it.
 */
package com.talvario.drivewell.api;

public class Device {
    private static boolean isFakeEnvironment;

    public static synchronized void setIsFakeEnvironment(boolean isFake) {
        Device.isFakeEnvironment = isFake;
    }

    public static boolean isFakeEnvironment() {
        return isFakeEnvironment;
    }
}
