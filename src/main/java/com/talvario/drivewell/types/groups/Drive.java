/*
 * Models one drive as Gson-mapped data: identifiers, start and end positions, distance, an overall
 * score with per-category star ratings, waypoints and events. The SerializableToJSON methods hand
 * out fixed Gson types for a lone drive and for a ResultSegment page of drives, and toJSONString
 * writes the object back through the shared Gson. Helpers turn the waypoints into LatLng points
 * and compute the duration from the start and end timestamps. Another helper runs a one-time pass
 * over the start and end positions on a GroupManager worker, and mGeoSynch guards the flag that
 * marks that pass done.
 */
package com.talvario.drivewell.types.groups;

import android.location.Geocoder;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.types.LatLng;
import com.talvario.drivewell.model.types.MapWaypoint;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Drive implements SerializableToJSON {
    public static final String TAG = "Drive";

    /**
     * Each type is built once per class, and getSerializableType and getResultSegmentType return
     * these same instances.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Drive>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Drive>>(){}.getType();

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }
    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }
    @Override
    public String toJSONString() {
        // Passing getClass() makes Gson serialize the fields of the runtime class rather than only
        // those of the declared type.
        return GsonHelper.getGson().toJson(this,getClass());
    }

    @SerializedName("id") public String id;
    @SerializedName("version") public Integer version;
    @SerializedName("dataset_id") public Integer dataset_id;
    @SerializedName("user_id") public Integer user_id;
    @SerializedName("vehicle_id") public String vehicle_id;
    @SerializedName("hide") public Boolean hide;
    @SerializedName("utc_offset") public String utc_offset;
    @SerializedName("start") public DateTimePosition start;
    @SerializedName("end") public DateTimePosition end;
    @SerializedName("distance_mapmatched_km") public Float distanceMapmatchedKm;
    @SerializedName("star_rating") public Float starRating;
    @SerializedName("tag_only") public Boolean tagOnly;
    @SerializedName("star_rating_accel") public Float starRatingAccel;
    @SerializedName("star_rating_brake") public Float starRatingBrake;
    @SerializedName("star_rating_turn") public Float starRatingTurn;
    @SerializedName("star_rating_speeding") public Float starRatingSpeeding;
    @SerializedName("star_rating_phone_motion") public Float starRatingPhoneMotion;
    @SerializedName("star_rating_smoothness") public Float starRatingSmoothness;
    @SerializedName("star_rating_awareness") public Float starRatingAwareness;
    @SerializedName("star_rating_night") public Float starRatingNight;
    @SerializedName("star_rating_roads") public Float starRatingRoads;
    @SerializedName("night") public String night;
    @SerializedName("score") public Float score;
    @SerializedName("tag_mac_address") public String tag_mac_address;
    @SerializedName("passenger_star_rating") public Float passenger_star_rating;
    @SerializedName("passenger_score") public Float passengerScore;
    @SerializedName("stop_reason") public String stopReason;
    @SerializedName("classification_label") public String classificationLabel;
    @SerializedName("waypoints") public List<Waypoint> waypoints;
    @SerializedName("events") public List<Event> events;

    public static class Event {
        @SerializedName("severe") public Boolean isSevere;
        public Boolean minor;
        public Double value;
        public Integer event_type;
        public Date ts;
        public Float lat;
        public Float lon;
        /**
         * When Gson builds an Event through the no-arg constructor, a field absent from the JSON
         * keeps its -1 default. turnDps has no default and stays null.
         */
        @SerializedName("speed_kmh") public Double speedKmh = -1.0; // initialize with defaults of -1
        @SerializedName("speed_delta_kmh") public Float speedDeltaKmh = -1.0f;
        @SerializedName("duration_for_speed_delta_sec") public Float durationForSpeedDeltaSec = -1.0f;
        @SerializedName("speed_limit_kmh") public Double speedLimitKmh = -1.0;
        @SerializedName("duration_sec") public Float durationSec = -1.0f;
        @SerializedName("turn_dps") public Float turnDps;

        public Event() {
        }

        public Event(final int eventTypeCode, final Date ts, final float lat, final float lon, final double value,
                     final boolean isSevere, final boolean minor, final double speedKMH, final float durationSec, final float speedDeltaKMH,
                     final float durationForDeltaSpeedSec, final float turnDegsPerSecond, final double speedLimitKMH) {

            this.event_type = eventTypeCode;
            this.ts = ts;
            this.lat = lat;
            this.lon = lon;
            this.value = value;
            this.isSevere = isSevere;
            this.minor = minor;
            this.speedKmh = speedKMH;
            this.durationSec = durationSec;
            this.speedDeltaKmh = speedDeltaKMH;
            this.durationForSpeedDeltaSec = durationForDeltaSpeedSec;
            this.turnDps = turnDegsPerSecond;
            this.speedLimitKmh = speedLimitKMH;
        }

        /**
         * Prints only the first eight fields, leaving out the durations, speed delta, speed limit
         * and turn rate.
         */
        public String toString() {
            return "Event [event_type=" + event_type +
                    ", ts=" + ts +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", value=" + value +
                    ", severe=" + isSevere +
                    ", minor=" + minor +
                    ", speed_kmh=" + speedKmh +
                    "]";
        }
    }

    /**
     * The field names match the JSON keys, so Gson maps them without annotations.
     */
    public static class Waypoint {
        public Float lat;
        public Float lon;
        public Date ts;
        public Double avg_moving_speed_kmh;
        public Double max_speed_kmh;
        public Double speed_limit_kmh;
        public Integer phone_motion;
        public Integer[] display_code;
        public Boolean prepended;

        public String toString() {
            return "Waypoint [lat=" + lat
                    + ", lon=" + lon + ", ts=" + ts
                    + ", avg_moving_speed_kmh=" + avg_moving_speed_kmh
                    + ", max_speed_kmh=" + max_speed_kmh
                    + ", speed_limit_kmh=" + speed_limit_kmh
                    + ", phone_motion=" + phone_motion
                    + ", display_code=" + Arrays.toString(display_code)
                    + ", prepended=" + prepended
                    + "]";
        }

        /**
         * Converts to a MapWaypoint with primitives. The display codes are unboxed into a new int
         * array, a null phone_motion becomes 0 and a null prepended counts as true. For example,
         * display_code {3, 5} becomes int[]{3, 5}, and a prepended of false stays false.
         */
        public MapWaypoint toLegacy() {
            int[] display_code = null;
            if (this.display_code != null) {
                display_code = new int[this.display_code.length];
                for (int i = 0; i < this.display_code.length; i++) {
                    display_code[i] = this.display_code[i];
                }
            }

            return new MapWaypoint(this.lat, this.lon, this.ts, this.avg_moving_speed_kmh,
                    this.max_speed_kmh, this.speed_limit_kmh,
                    this.phone_motion == null ? 0 : this.phone_motion,
                    display_code,
                    this.prepended == null || this.prepended);
        }

        public Waypoint(final float lat, final float lon, final Date ts,
                        final double avgMovingSpeedKMH, final double maxSpeedKMH, final double speedLimitKMH, final Integer phoneMotion, final Integer[] displayCode, boolean prepended) {
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.avg_moving_speed_kmh = avgMovingSpeedKMH;
            this.max_speed_kmh = maxSpeedKMH;
            this.speed_limit_kmh = speedLimitKMH;
            this.phone_motion = phoneMotion;
            this.display_code = displayCode;
            this.prepended = prepended;
        }
    }

    /**
     * Builds a fresh list with one LatLng per waypoint, in order. A null waypoints list yields an
     * empty list, never null.
     */
    public List<LatLng> getWaypoints() {
        List<LatLng> list = new ArrayList<>();
        if (this.waypoints != null) {
            for (Waypoint waypoint : this.waypoints) {
                list.add(new LatLng(waypoint.lat, waypoint.lon));
            }
        }
        return list;
    }

    /**
     * Returns end minus start in milliseconds, or null when either position is missing. For
     * example, a start at 10:00:00 and an end at 10:25:30 give 1,530,000.
     */
    public Long getDurationMillis() {
        if (this.end != null && this.start != null) {
            return this.end.ts.getTime() - this.start.ts.getTime();
        }
        return null;
    }

    /**
     * Both fields are transient, so Gson neither writes nor reads them. mGeoSynch is the lock for
     * mHasGeoDataP, which turns true once start and end have passed through getGeoPosition.
     */
    private transient Object mGeoSynch = new Object();
    private transient boolean mHasGeoDataP = false;

    /**
     * Reads the flag under the same lock that the worker holds while setting it.
     */
    public boolean hasGeoSynched() {
        synchronized (mGeoSynch) {
            return mHasGeoDataP;
        }
    }
    /**
     * Returns the given position unchanged, and updateGeoLocation stores whatever this method
     * returns back into start and end.
     */
    DateTimePosition getGeoPosition(final DateTimePosition position) {
        return position;
    }

    /**
     * Resolves the start and end positions once on a worker thread, if a geocoder is present.
     */
    public void updateGeoLocation() {
        // The unlocked check skips posting work once the pass is done. The worker checks again
        // under the lock, so if two calls post work before either runs, the pass is still applied
        // once.
        if (!mHasGeoDataP && Geocoder.isPresent()) {
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    synchronized (mGeoSynch) {
                        if (!mHasGeoDataP) {
                            try {
                                // end is replaced before start. If either call throws, the flag
                                // stays false, and a later updateGeoLocation posts the work again.
                                if (end != null) end = getGeoPosition(end);
                                if (start != null) start = getGeoPosition(start);
                                mHasGeoDataP = true;
                            } catch (Exception e) {
                                CLog.e(TAG, "Errors getting geo result for: " + Drive.this.toString(), e);
                            }
                        }
                    }
                }
            };
            GroupManager.get().postWork(work);
        }
    }

    public String toString() {
        // waypoints is shown as a count, such as {+42}, instead of the full list, while events are
        // printed in full through Event.toString.
        return String.format("{id = %s, version = %s, dataset_id = %s, user_id = %s, vehicle_id = '%s', hide = '%s', utc_offset = '%s', start = %s, end = %s, distance_mapmatched_km = %s, star_rating = %s, star_rating_accel = %s, star_rating_brake = %s, star_rating_turn = %s, star_rating_speeding = %s, star_rating_phone_motion = %s, night = '%s', tag_mac_address = '%s', passenger_star_rating = %s, stop_reason = %s, classification_label = %s, waypoints = %s, events = %s}", this.id, this.version, this.dataset_id, this.user_id, this.vehicle_id, this.hide, this.utc_offset, this.start, this.end, this.distanceMapmatchedKm, this.starRating, this.starRatingAccel, this.starRatingBrake, this.starRatingTurn, this.starRatingSpeeding, this.starRatingPhoneMotion, this.night, this.tag_mac_address, this.passenger_star_rating, this.stopReason, this.classificationLabel, this.waypoints != null ? "{+" + this.waypoints.size() + "}" : "null", this.events);
    }

}
