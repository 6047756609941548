/*
 * Carries one FraudEvent plus up to six optional payload slots: two Strings, two Booleans and two
 * Longs. Each constructor sets event and the slots it takes, and sets every other slot to null, so
 * readers must treat null as "not supplied". StandbyTuple builds on the event-only constructor.
 */
package com.talvario.drivewell.service.tuple;

public class FraudTuple extends Tuple {
    /**
     * Most events come in opposite pairs such as ON/OFF, MISSING/GRANTED or LOW/OKAY. A change of
     * state is therefore recorded as the event for the new state, not as a flag.
     */
    public enum FraudEvent {
        GPS_FAILURE,
        ACCEL_FAILURE,
        GYRO_FAILURE,

        MOCK_LOCATION_PROVIDER,

        LOCATION_SERVICES_OFF,
        LOCATION_SERVICES_ON,

        APP_INSTALLED,
        APP_LAUNCHED,
        FORCE_QUIT,
        TRIP_INTERRUPTED,

        LOW_BATTERY,
        OKAY_BATTERY,

        QUOTE_REQUESTED,
        USER_LABEL_WHILE_RECORDING,

        VALID_COUNTRY,
        BLUETOOTH_ON,
        BLUETOOTH_OFF,
        STANDBY_ON,
        STANDBY_OFF,

        POWER_SAVE_MODE_ON,
        POWER_SAVE_MODE_OFF,

        SVR_FOUND,

        UPLOAD_WIFI_ONLY_ON,
        UPLOAD_WIFI_ONLY_OFF,

        GOOGLE_PLAY_SERVICES_UNAVAILABLE,

        BTLE_CONNECT_FAILURE,
        BTLE_CONNECT_SUCCESS,

        PANIC_ALERT_ON,
        PANIC_ALERT_OFF,

        DEVICE_IS_JAILBROKEN,

        FOREGROUND_SERVICE_START,
        FOREGROUND_SERVICE_STOP,

        USER_PRESENT,

        DEVICE_LOW_BATTERY,
        DEVICE_OKAY_BATTERY,

        NETLOC_PERMISSION_MISSING,
        NETLOC_PERMISSION_GRANTED,
        GPS_PERMISSION_MISSING,
        GPS_PERMISSION_GRANTED,
        NETLOC_OFF,
        NETLOC_ON,

        GEOFENCING_ENABLED,
        GEOFENCING_DISABLED,

        LOCATION_SERVICES_MISSING,
        LOCATION_SERVICES_AVAILABLE
    }

    public final FraudEvent event;
    public final String str1;
    public final String str2;
    public final Boolean b1;
    public final Boolean b2;
    /**
     * int1 and int2 are boxed Long values, so like the other slots they can be null.
     */
    public final Long int1;
    public final Long int2;

    @Override
    public String toString() {
        return "FraudTuple{" +
                "ts=" + ts +
                ", event=" + event +
                ", str1='" + str1 + '\'' +
                ", str2='" + str2 + '\'' +
                ", b1=" + b1 +
                ", b2=" + b2 +
                ", int1=" + int1 +
                ", int2=" + int2 +
                "} ";
    }

    public FraudTuple(FraudEvent event) {
        this.event = event;
        this.str1 = null;
        this.str2 = null;
        this.b1 = null;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    /**
     * The primitive argument is boxed into b1, so tuples built this way always have a non-null b1.
     */
    public FraudTuple(FraudEvent event, boolean first) {
        this.event = event;
        this.str1 = null;
        this.str2 = null;
        this.b1 = first;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    public FraudTuple(FraudEvent event, String str1) {
        this.event = event;
        this.str1 = str1;
        this.str2 = null;
        this.b1 = null;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    /**
     * Every slot is stored as given, so any of them may be null.
     */
    public FraudTuple(FraudEvent event, String str1, String str2, Boolean b1, Boolean b2, Long int1, Long int2) {
        this.event = event;
        this.str1 = str1;
        this.str2 = str2;
        this.b1 = b1;
        this.b2 = b2;
        this.int1 = int1;
        this.int2 = int2;
    }
}
