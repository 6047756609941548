/*
 * Parcelable point made of a timestamp, latitude and longitude, with optional locality, admin area
 * and country code. Equality and hashing use only ts, lat and lon. The place getters return
 * NFC-normalized copies that are computed on first call and cached in transient fields; those
 * caches are neither copied nor parcelled.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Normalizer;
import java.util.Date;

public class DateTimePosition implements Parcelable {
    /**
     * Not final and may be reassigned. equals and hashCode accept null, but writeToParcel calls
     * ts.getTime(), so ts must be non-null before parcelling.
     */
    public Date ts;
    public final float lat;
    public final float lon;
    /**
     * Lazily filled caches; they stay null when the matching source string is null.
     */
    private transient String localityNormalized;
    private transient String adminAreaNormalized;
    private transient String countryCodeNormalized;

    private final String locality;
    private final String adminArea;
    private final String countryCode;


    public DateTimePosition(Date ts, float lat, float lon) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.locality = null;
        this.adminArea = null;
        this.countryCode = null;
    }

    /**
     * Copies the raw place strings but not the normalized caches, so the copy normalizes again on
     * first access.
     */
    public DateTimePosition(DateTimePosition src) {
        this.ts = src.ts;
        this.lat = src.lat;
        this.lon = src.lon;
        this.locality = src.locality;
        this.adminArea = src.adminArea;
        this.countryCode = src.countryCode;
    }

    public DateTimePosition(Date date, float lat, float lon, String locality, String adminArea, String countryCode) {
        this.ts = date;
        this.lat = lat;
        this.lon = lon;
        this.locality = locality;
        this.adminArea = adminArea;
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        // Only the compared fields are printed; place strings are left out.
        return "DateTimePosition [ts=" + ts + ", lat=" + lat + ", lon=" + lon + "]";
    }

    public final static Creator<DateTimePosition> CREATOR = new Creator<DateTimePosition>() {
        @Override
        public DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        @Override
        public DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };

    public static final Creator<DateTimePosition> getCreator() {
        return CREATOR;
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order is long, float, float, then three strings, and it must match the read order
        // in the Parcel constructor exactly. writeString accepts null, and readString returns it
        // as null.
        dest.writeLong(ts.getTime());
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeString(locality);
        dest.writeString(adminArea);
        dest.writeString(countryCode);
    }

    private DateTimePosition(Parcel in) {
        ts = new Date(in.readLong());
        lat = in.readFloat();
        lon = in.readFloat();
        this.locality = in.readString();
        this.adminArea = in.readString();
        this.countryCode = in.readString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits makes 0.0f and -0.0f differ and NaN equal to itself, which keeps hashing
        // consistent with equals.
        result = prime * result + Float.floatToIntBits(lat);
        result = prime * result + Float.floatToIntBits(lon);
        result = prime * result + ((ts == null) ? 0 : ts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DateTimePosition other = (DateTimePosition) obj;
        if (Float.floatToIntBits(lat) != Float.floatToIntBits(other.lat))
            return false;
        if (Float.floatToIntBits(lon) != Float.floatToIntBits(other.lon))
            return false;
        if (ts == null) {
            if (other.ts != null)
                return false;
        } else if (!ts.equals(other.ts))
            return false;
        return true;
    }


    /**
     * NFC composes decomposed characters, so "e" followed by a combining acute becomes a single
     * "é". A null locality returns null every time.
     */
    public String getLocality() {
        if (localityNormalized == null && locality != null) {
            localityNormalized = Normalizer.normalize(locality, Normalizer.Form.NFC);
        }
        return localityNormalized;
    }

    public String getAdminArea() {
        if (adminAreaNormalized == null && adminArea != null) {
            adminAreaNormalized = Normalizer.normalize(adminArea, Normalizer.Form.NFC);
        }
        return adminAreaNormalized;
    }

    public String getCountryCode() {
        if (countryCodeNormalized == null && countryCode != null) {
            countryCodeNormalized = Normalizer.normalize(countryCode, Normalizer.Form.NFC);
        }
        return countryCodeNormalized;
    }

}
