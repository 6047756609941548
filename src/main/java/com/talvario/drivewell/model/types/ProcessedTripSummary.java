/*
 * Extends the base trip summary with per-category star ratings, overall and passenger scores, a
 * classification label, a stop reason, a vehicle and a days-ago count, and carries all of it
 * across Android Parcels. The full constructor passes the base fields to TripSummary, sets the
 * rest and then works out daysAgo from the trip start. The Parcel constructor and writeToParcel
 * first delegate to TripSummary and then handle this class's fields in one shared fixed order.
 * Identity rests only on driveId, so equality and hashing ignore every rating and score.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.types.Vehicle;

import java.util.Calendar;
import java.util.TimeZone;

public class ProcessedTripSummary extends TripSummary implements Parcelable {

    /**
     * This rating, the other float ratings and the three scores below start at -1 when the no-arg
     * constructor is used; the full constructor and the Parcel constructor overwrite them with
     * passed or read values.
     */
    public float starRating = -1;
    public float starRatingAccel = -1;
    public float starRatingBrake = -1;
    public float starRatingTurn = -1;
    public float starRatingSpeeding = -1;
    public float starRatingPhoneMotion = -1;
    public float starRatingNight = -1;
    public float starRatingSmoothness = -1;
    public float starRatingAwareness = -1;
    public float starRatingRoads = -1;
    public boolean night;
    public boolean primaryDriver;
    public float passengerStarRating = -1.0f;
    public boolean tagOnly;
    public UserTransportationMode classificationLabel;
    public float score = -1.0f;
    public float passengerScore = -1.0f;
    public DriveStartStopMethod stopReason;
    public Vehicle vehicle;
    public int daysAgo; // Date diff with current date, 0 for today, 1 for yesterday...

    @Override
    public String toString() {
        // Builds compact debug text. A null tz, start, end or timestamp prints "null" instead of
        // throwing, and timestamps print as epoch milliseconds. The overall rating and the nine
        // category ratings are grouped inside stars=[...], overall first. vehicle and daysAgo are
        // left out.
        return "[driveId=" + StringUtils.getShortenedString(driveId) +
                ", seq=" + processingSequence +
                ", hide=" + hide +
                ", tz=" + (tz != null? tz.getID(): "null") +
                ", start=" + (start != null && start.ts != null? start.ts.getTime(): "null") +
                ", end=" + (end != null && end.ts != null? end.ts.getTime(): "null") +
                ", km=" + distanceMapmatchedKm +
                ", state=" + tripState +
                ", score=" + score +
                ", stars=[" + starRating +
                "," + starRatingAccel +
                "," + starRatingBrake +
                "," + starRatingTurn +
                "," + starRatingSpeeding +
                "," + starRatingPhoneMotion +
                "," + starRatingNight +
                "," + starRatingSmoothness +
                "," + starRatingAwareness +
                "," + starRatingRoads +
                "], night=" + night +
                ", mac=" + tagMacAddress +
                ", primary=" + primaryDriver +
                ", pssgr=" + passengerStarRating +
                ", psggrScore=" + passengerScore +
                ", tagOnly=" + tagOnly +
                ", cl=" + classificationLabel +
                ", stop=" + stopReason +
                "]";
    }

    /**
     * Leaves this class's fields at their declared defaults: ratings and scores read -1, flags
     * false, daysAgo 0 and object fields null.
     */
    public ProcessedTripSummary() {
        super();
    }

    public ProcessedTripSummary(String driveId,
                                int processingSequence,
                                boolean hide,
                                TimeZone tz,
                                DateTimePosition start,
                                DateTimePosition end,
                                float distanceMapmatchedKm,
                                TripState tripState,
                                float starRating,
                                float starRatingAccel,
                                float starRatingBrake,
                                float starRatingTurn,
                                float starRatingSpeeding,
                                float starRatingPhoneMotion,
                                float starRatingNight,
                                float starRatingSmoothness,
                                float starRatingAwareness,
                                float starRatingRoads,
                                boolean night,
                                String tagMacAddress,
                                boolean primaryDriver,
                                float passengerStarRating,
                                boolean tagOnly,
                                UserTransportationMode classificationLabel,
                                float score,
                                float passengerScore,
                                DriveStartStopMethod stopReason,
                                Vehicle vehicle) {
        // Base fields are passed up first. setDaysAgo runs last, after every field is set, and
        // dereferences start.ts, so construction throws NullPointerException if start or its
        // timestamp is null at that point.
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState, tagMacAddress);

        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
        setDaysAgo();
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any change on one side must be made on
     * the other. daysAgo is neither carried nor recomputed here, so an instance rebuilt from a
     * Parcel keeps daysAgo at 0.
     */
    public ProcessedTripSummary(Parcel parcel) {
        super(parcel); // Read everything in TripSummary.java first
        starRating = parcel.readFloat(); // read everything in ProcessedTripSummary.java
        starRatingAccel = parcel.readFloat();
        starRatingBrake = parcel.readFloat();
        starRatingTurn = parcel.readFloat();
        starRatingSpeeding = parcel.readFloat();
        starRatingPhoneMotion = parcel.readFloat();
        starRatingNight = parcel.readFloat();
        starRatingSmoothness = parcel.readFloat();
        starRatingAwareness = parcel.readFloat();
        starRatingRoads = parcel.readFloat();
        // Booleans travel as ints, and only 1 reads back as true, which matches the 1/0 written by
        // writeToParcel.
        night = parcel.readInt() == 1;
        primaryDriver = parcel.readInt() == 1;
        passengerStarRating = parcel.readFloat();
        tagOnly = parcel.readInt() == 1;
        // Each object field is read with its own type's class loader so the framework can find
        // that type's CREATOR. A null written on the other side reads back as null.
        classificationLabel = parcel.readParcelable(UserTransportationMode.class.getClassLoader());
        score = parcel.readFloat();
        passengerScore = parcel.readFloat();
        stopReason = parcel.readParcelable(DriveStartStopMethod.class.getClassLoader());
        vehicle = parcel.readParcelable(Vehicle.class.getClassLoader());
    }

    /**
     * Counts calendar days between the trip start and now. Both instants are truncated to midnight
     * in the device's default time zone, not the trip's tz. The gap is then divided by one day and
     * rounded. Rounding absorbs 23- or 25-hour days around daylight-saving changes: a 47-hour gap
     * gives 47/24 ≈ 1.96, which rounds to 2. A start earlier today gives 0, and a start on a later
     * day gives a negative count.
     */
    void setDaysAgo() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);

        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(start.ts);
        dateTime.set(Calendar.MILLISECOND, 0);
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MINUTE, 0);
        dateTime.set(Calendar.HOUR_OF_DAY, 0);

        // 1000*60*60*24 = 86,400,000 fits in an int. Example: a trip that began late on the
        // previous evening snaps to a midnight exactly one day back, giving 86,400,000 /
        // 86,400,000 = 1 even though fewer than 24 hours have passed.
        int daysAgo = (int) Math.round((today.getTimeInMillis() - dateTime.getTimeInMillis()) / (double) (1000 * 60 * 60 * 24));
        this.daysAgo = daysAgo;
    }

    @Override
    public int hashCode() {
        // Hashes only driveId, consistent with equals; a null driveId throws NullPointerException
        // here.
        return driveId.hashCode();
    }

    /**
     * Two summaries with the same driveId are equal even if their sequence, ratings or scores
     * differ. pts and this driveId must be non-null; a null driveId on pts just yields false.
     */
    public boolean equals(ProcessedTripSummary pts) {
        return driveId.equals(pts.driveId);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types, so the typed overload only ever receives a
        // non-null summary.
        return o instanceof ProcessedTripSummary && equals((ProcessedTripSummary) o);
    }

    /**
     * This is the framework's entry point for unparceling. createFromParcel goes through the
     * Parcel constructor, and newArray returns a typed array of nulls of the requested size.
     */
    public static Parcelable.Creator<ProcessedTripSummary> CREATOR = 
                                        new Parcelable.Creator<ProcessedTripSummary>() {
        public ProcessedTripSummary createFromParcel(Parcel pc) {
            return new ProcessedTripSummary(pc);
        }
        public ProcessedTripSummary[] newArray(int size) {
            return new ProcessedTripSummary[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 signals that the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base part first, then this class's fields in the order the Parcel constructor
        // reads them; booleans are written as 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeFloat(starRating);
        dest.writeFloat(starRatingAccel);
        dest.writeFloat(starRatingBrake);
        dest.writeFloat(starRatingTurn);
        dest.writeFloat(starRatingSpeeding);
        dest.writeFloat(starRatingPhoneMotion);
        dest.writeFloat(starRatingNight);
        dest.writeFloat(starRatingSmoothness);
        dest.writeFloat(starRatingAwareness);
        dest.writeFloat(starRatingRoads);
        dest.writeInt(night ? 1 : 0);
        dest.writeInt(primaryDriver ? 1 : 0);
        dest.writeFloat(passengerStarRating);
        dest.writeInt(tagOnly ? 1 : 0);
        dest.writeParcelable(classificationLabel, flags);
        dest.writeFloat(score);
        dest.writeFloat(passengerScore);
        dest.writeParcelable(stopReason, flags);
        dest.writeParcelable(vehicle, flags);
    }

}
