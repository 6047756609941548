/*
 * Wraps a location fix as an immutable value that is both parcelable and serializable. The main
 * constructor takes an android.location.Location, forces its timestamp into a plausible range
 * through getSaneTime, and chooses the source from the argument, the provider name or a speed and
 * accuracy test. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. equals and hashCode compare position, motion and the gps flag only, not time or source.
 */
package com.talvario.drivewell.service.tuple;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;

import java.io.Serializable;

public class Location extends Tuple implements Parcelable, Serializable {
    /**
     * The  latitude.
     */
    public final double lat;

    /**
     * The  longitude.
     */
    public final double lon;

    /**
     * The  altitude (in meters).
     */
    public final double alt;

    /**
     * The  accuracy (in meters).
     */
    public final float acc;

    /**
     * The  speed (in meters/second).
     */
    public final float sp;

    /**
     * The bearing (in degrees from true north).
     */
    public final float b;

    /**
     * The  UTC epoch timestamp (in ms).
     */
    public final long epoch;

    /**
     * true iff a GPS location
     */
    public final boolean gps;
    /**
     * transient: after Java deserialization this is null, which toString allows for.
     */
    public final transient LocationSource source;

    /**
     * Either true or null, never false. The Android constructor sets true only for mock fixes, and
     * the Parcel round trip maps 0 back to null.
     */
    public final Boolean isFromMockProvider;

    /**
     * Fixed so that serialized objects stay readable; changing it makes instances serialized
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = -8731107216262539631L;

    /**
     * Returns epoch unchanged when it lies within the two bounds. Otherwise it substitutes
     * Clock.now(), or System.currentTimeMillis() if Clock.now() is also out of range. Example: a
     * fix stamped 0 gets the current clock time, and the system fallback is not range-checked.
     */
    private static long getSaneTime(long epoch) {
        long Y2017 = 1483228800000L;    // Jan. 1, 2017 00:00 UTC
        long Y2030 = 1893456000000L;    // Jan. 1, 2030 00:00 UTC
        if (epoch < Y2017 || epoch > Y2030) {
            // obviously bogus
            long tickerTime = Clock.now();
            if (tickerTime < Y2017 || tickerTime > Y2030) {
                tickerTime = System.currentTimeMillis();
            }
            epoch = tickerTime;
        }
        return epoch;
    }

    public Location(@NonNull android.location.Location l, LocationSource source) {
        // The superclass also gets a sanitized time, but from a separate getSaneTime call.
        super(getSaneTime(l.getTime()));
        acc = l.getAccuracy();
        lat = l.getLatitude();
        lon = l.getLongitude();
        alt = l.getAltitude();
        sp = l.hasSpeed() ? l.getSpeed() : 0;
        b = l.getBearing();
        epoch = getSaneTime(l.getTime());
        if (l.getTime() != epoch) {
            CLog.w("Location",
                    "Coerced epoch " + l.getTime() + " -> " + epoch);
        }
        // An explicit source takes precedence, and gps is then true only for GPS.
        if (source != null) {
            this.source = source;
            this.gps = (this.source == LocationSource.GPS);
        } else {
            // For a provider other than gps or network, a fix that reports speed with accuracy 12
            // m counts as GPS. The same fix at 60 m, or with no speed, becomes NETLOC.
            String provider = l.getProvider();
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                this.source = LocationSource.GPS;
                this.gps = true;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                this.source = LocationSource.NETLOC;
                this.gps = false;
            } else {
                // unknown provider: guess from speed and accuracy
                if (l.hasSpeed() && l.getAccuracy() < 50) {
                    this.source = LocationSource.GPS;
                    this.gps = true;
                } else {
                    this.source = LocationSource.NETLOC;
                    this.gps = false;
                }
            }
        }

        if (l.isFromMockProvider()) {
            isFromMockProvider = true;
        } else {
            isFromMockProvider = null;
        }
    }

    /**
     * Builds a GPS point from coordinates alone: accuracy 1, epoch 0 and no mock flag.
     */
    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.alt = 0;
        acc = 1;
        sp = 0;
        b = 0;
        epoch = 0;
        source = LocationSource.GPS;
        gps = true;

        isFromMockProvider = null;
    }

    /**
     * Distance in meters from distanceBetween, which puts it in results[0]. Only latitude and
     * longitude are used.
     */
    public float distanceTo(Location other) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(this.lat, this.lon, other.lat, other.lon, results);
        return results[0];
    }

    @Override
    public String toString() {
        // Coordinates print as X unless location logging is enabled. age is now minus epoch, so a
        // point built from coordinates alone shows the whole current epoch time.
        return "[gps=" + gps +
                ", lat=" + (AppConfiguration.isLocationLoggingEnabled() ? lat : "X") + ", lon=" + (AppConfiguration.isLocationLoggingEnabled() ? lon : "X") + ", alt=" + alt + ", acc=" + acc + ", sp=" + sp + ", b=" + b +
                ", ts=" + ts + " src=" + (source != null ? source.toString() : "") +
                ", age=" + ((System.currentTimeMillis() - epoch)) +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        if (Double.compare(location.lat, lat) != 0) return false;
        if (Double.compare(location.lon, lon) != 0) return false;
        if (Double.compare(location.alt, alt) != 0) return false;
        if (Float.compare(location.acc, acc) != 0) return false;
        if (Float.compare(location.sp, sp) != 0) return false;
        if (Float.compare(location.b, b) != 0) return false;
        return gps == location.gps;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals with multiplier 31, folding each double's 64
        // bits into 32 by XOR-ing the two halves.
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lon);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alt);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (acc != +0.0f ? Float.floatToIntBits(acc) : 0);
        result = 31 * result + (sp != +0.0f ? Float.floatToIntBits(sp) : 0);
        result = 31 * result + (b != +0.0f ? Float.floatToIntBits(b) : 0);
        result = 31 * result + (gps ? 1 : 0);
        return result;
    }

    public static SimpleLocation getSimpleLocation(final Location loc) {
        return new SimpleLocation(loc.ts, loc.lat, loc.lon, loc.alt, loc.source);
    }

    public static Parcelable.Creator<Location> CREATOR
            = new Parcelable.Creator<Location>() {
        public final Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public final Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeDouble(alt);
        out.writeFloat(acc);
        out.writeFloat(sp);
        out.writeFloat(b);
        out.writeLong(epoch);
        out.writeInt(gps ? 1 : 0);
        // Null and false both travel as 0, and only a mock fix writes 1.
        out.writeInt(Boolean.TRUE.equals(isFromMockProvider) ? 1 : 0);
    }

    /**
     * Neither source nor ts is parcelled. source is rebuilt from gps, so any source other than GPS
     * comes back as NETLOC.
     */
    public Location(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        alt = in.readDouble();
        acc = in.readFloat();
        sp = in.readFloat();
        b = in.readFloat();
        epoch = in.readLong();
        gps = (in.readInt() == 1);
        source = (gps ? LocationSource.GPS : LocationSource.NETLOC);
        isFromMockProvider = in.readInt() == 1 ? true : null;
    }
}
