package com.talvario.drivewell.api;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * There are no setters, and clone always throws, so copies go through the copy constructor.
 */
public class SimpleLocation implements Parcelable {
    private double latitude;
    private double longitude;
    private double altitude;

    private long timestamp;
    private LocationSource source;

    /**
     * Constructor.
     */
    public SimpleLocation(long timestamp, double latitude, double longitude, double altitude, LocationSource source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.source = source;
        this.timestamp = timestamp;
    }

    /**
     * Copy Constructor.
     */
    public SimpleLocation(SimpleLocation loc) {
        this.latitude = loc.latitude;
        this.longitude = loc.longitude;
        this.altitude = loc.altitude;
        this.source = loc.source;
        this.timestamp = loc.timestamp;
    }

    /**
     * Get the latitude, in degrees.
     *
     * @return the latitude, in degrees
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Get the longitude, in degrees.
     *
     * @return the longitude, in degrees
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Get the altitude if available, in meters above sea level.
     * <p>
     * <p>If this location does not have an altitude then 0.0 is returned.
     *
     * @return the altitude in meters above sea level
     */
    public double getAltitude() {
        return this.altitude;
    }

    /**
     * Return the time of this fix in unix epoch milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the source of the recording (GPS or NETLOC/NetLoc).
     */
    public LocationSource getSource() {
        return source;
    }

    /**
     * check the location for completeness. Returns false if any of the following is the case:
     * <p>
     * location is empty (lat/lon/alt all 0)
     * time is empty (zero)
     * source is empty (null)
     */
    public boolean checkIntegrity() {
        return !(this.getLatitude() == 0 &&
                this.getLongitude() == 0 &&
                this.getAltitude() == 0) &&
                this.getTimestamp() != 0 && this.getSource() != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeLong(timestamp);
        // writeParcelable accepts null, so a null source comes back as null.
        dest.writeParcelable(source, flags);
    }

    private SimpleLocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        timestamp = in.readLong();
        source = in.readParcelable(LocationSource.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Distance in meters from Location.distanceBetween. Altitude is ignored, and a null argument
     * throws NullPointerException.
     */
    public float distanceTo(SimpleLocation earlier) {
        float[] r = new float[1];
        Location.distanceBetween(latitude, longitude, earlier.latitude, earlier.longitude, r);
        return r[0];
    }

    public static final Creator<SimpleLocation> CREATOR = new Creator<SimpleLocation>() {
        public SimpleLocation createFromParcel(Parcel in) {
            return new SimpleLocation(in);
        }

        public SimpleLocation[] newArray(int size) {
            return new SimpleLocation[size];
        }
    };
}
