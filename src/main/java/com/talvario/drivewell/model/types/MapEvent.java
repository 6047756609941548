package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Immutable map event built from one parsed JSON event. All fields are final except the minor and
 * harsh flags, which have no setters.
 */
public class MapEvent {
    public final Date ts;   // event timestamp
    public final double lat;    // location lat
    public final double lon;    // location lon
    public final double value;
    public final double speedKmh;   // speed when the event started
    public final double speedLimitKmh;  // speed limit when the event occurred
    public final boolean isSevere;  // severe event
    public final float durationSec; // duration in seconds
    public final float speedDeltaKmh;   // change in speed (delta Km/h)
    public final float durationForSpeedDeltaSec;    // time to change speed by the delta (seconds)
    public final float turnDps;     // turn rate (degrees per second)
    public final MapEventType eventType;    // event type
    private boolean isMinor;
    private boolean isHarsh;

    /**
     * je must be non-null. Values are taken as parsed, with no range or unit checks.
     */
    public MapEvent(MapDataReader.JsonEvent je, MapEventType eventType) {
        // event
        ts = je.ts;
        lat = je.lat;
        lon = je.lon;
        value = je.value;
        speedKmh = je.speed_kmh;
        speedLimitKmh = je.speed_limit_kmh;
        isSevere = je.severe;
        isMinor = je.minor;
        // Harsh means neither minor nor severe. An event flagged both minor and severe is
        // therefore not harsh, though isSevere still reports it.
        isHarsh = !je.minor && !je.severe;

        // event micro details
        durationSec = je.duration_sec;
        speedDeltaKmh = je.speed_delta_kmh;
        durationForSpeedDeltaSec = je.duration_for_speed_delta_sec;
        turnDps = je.turn_dps;
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        // Only the core fields are printed. The speed limit, the minor and harsh flags, and the
        // micro details are left out.
        return "MapEvent{" +
                "ts=" + ts +
                ", lat=" + lat +
                ", lon=" + lon +
                ", value=" + value +
                ", speedKmh=" + speedKmh +
                ", isSevere=" + isSevere +
                ", eventType=" + eventType +
                '}';
    }

    // getters
    public final Date getTimestamp() { return ts; }
    public final double getLat() { return lat; }
    public final double getLon() { return lon; }
    public final double getValue() { return value; }
    public final double getSpeedKmh() { return speedKmh; }
    public final boolean isSevere() { return isSevere; }
    public final boolean isHarsh() { return isHarsh; }
    public final MapEventType getEventType() { return eventType; }
}
