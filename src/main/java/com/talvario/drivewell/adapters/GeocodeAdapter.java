package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DateTimePosition;

/**
 * Builds highlighted trip-location text from the localized "from", "to" and "in" strings. Span
 * offsets depend on the cached lengths below.
 */
public class GeocodeAdapter {
    public enum Length {
        SHORT,
        LONG
    }

    String mGeolocationIn;

    String mGeolocationFrom;

    String mGeolocationTo;

    int mInLength;

    int mFromLength;

    int mToLength;

    /**
     * Exclusive at both ends, so text inserted at either edge of a span is not coloured.
     */
    final int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    final Context mContext;

    public GeocodeAdapter(Context context) {
        mContext = context;
        refresh();
    }

    /**
     * Reloads the strings and recomputes their lengths. The lengths must change together with the
     * strings, or span offsets shift.
     */
    public void refresh() {
        mGeolocationFrom = mContext.getString(R.string.tripListFrom);

        mGeolocationTo = mContext.getString(R.string.tripListTo);

        mGeolocationIn = mContext.getString(R.string.tripListIn) + " ";
        // An empty tripListIn resource leaves only the added space. Dropping it avoids a leading
        // blank and makes the prefix length 0.
        if (mGeolocationIn.length() == 1) {
            mGeolocationIn = "";
        }

        mInLength = mGeolocationIn.length();
        mFromLength = mGeolocationFrom.length();
        mToLength = mGeolocationTo.length();
    }

    //  input: France
    // output: "In France"
    CharSequence formatIn(CharSequence s) {
        SpannableString ss = new SpannableString(mGeolocationIn + s);

        // The colour covers only s, not the prefix. With "In " and "France" the span runs from 3
        // to 9.
        int start = mInLength;
        int end = start + s.length();
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text)), start, end, flags);

        return ss;
    }

    // input: France, Spain, LONG
    // output: "From France to Spain" (with highlighting); SHORT omits the "From" prefix
    CharSequence formatFromTo(CharSequence s1, CharSequence s2, Length length) {
        StringBuilder sb = new StringBuilder();
        final int p1;
        if (length == Length.LONG) {
            sb.append(mGeolocationFrom).append(" "); // prefix
            // For example, LONG with "From" and "France" gives p1 = 5, so the first span covers 5
            // to 11.
            p1 = mFromLength + 1; // prefix + space
        } else {
            p1 = 0;
        }

        sb.append(s1); // first string to be highlighted
        final int p2 = p1 + s1.length() + mToLength + 1; // start of the 2nd highlighted span
        sb.append(" ").append(mGeolocationTo).append(" ");

        sb.append(s2);
        // e2 equals the full length of the built text, so the second span always runs to the end.
        int e2 = p2 + s2.length() + 1;

        // Two span objects are needed. Setting the same span object a second time moves it rather
        // than adding another highlight.
        ForegroundColorSpan from = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));
        ForegroundColorSpan to = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.city_text));

        SpannableString ss = new SpannableString(sb);
        ss.setSpan(from, p1, p1 + s1.length(), flags);

        ss.setSpan(to, p2, e2, flags);

        return ss;
    }

    /**
     * Depending on the content of the points, returns a string with highlighted and proper formatted text,
     * like "In ...", "Customland to Spain", "Spain to Italy"
     *
     * @param a is one end of the trip (start or end) point
     * @param b is the the other end of the trip point
     * @param length whether the "from" prefix is included
     * @return the formatted location text, or null if it can't be built
     */
    public CharSequence getGeoLocation(DateTimePosition a, DateTimePosition b, Length length) {
        // Only a is null-checked. Callers must pass a non-null b whenever a is non-null.
        if (a == null) {
            return null;
        }

        // if both locations have nulls for everything
        if (a.getCountryCode() == null &&
                b.getCountryCode() == null &&
                a.getAdminArea() == null &&
                b.getAdminArea() == null &&
                a.getLocality() == null &&
                b.getLocality() == null) {
            return null;
        }

        // If only b has a country code, the result is null.
        if ((a.getCountryCode() == null) && (b.getCountryCode() != null)) {
            return null;
        }

        // first position contains a country code, while the second doesn't
        if ((a.getCountryCode() != null) && (b.getCountryCode() == null)) {
            // When only a has a country, both its locality and admin area are required. The result
            // reads "In Locality, AdminArea".
            if (a.getLocality() != null && a.getAdminArea() != null) {
                return formatIn(a.getLocality() + ", " + a.getAdminArea());
            }
            else {
                return null;
            }
        }

        // Reached when both country codes are missing but some admin area or locality is known.
        // Past this point both codes are non-null.
        if (a.getCountryCode() == null && b.getCountryCode() == null) { // both countries null
            return null;
        }

        // both countries are not null
        if (!a.getCountryCode().equals(b.getCountryCode())) { // are both countries different
            return formatFromTo(a.getCountryCode(), b.getCountryCode(), length);
        }

        // We are sure both points already have the same country
        if (((a.getAdminArea() == null && b.getAdminArea() != null) || (a.getAdminArea() != null && b.getAdminArea() == null))
                && a.getLocality() != null && b.getLocality() != null) {
            // if admin area is not available for any one point, address is the locality

            // both localities are not null
            if (!a.getLocality().equals(b.getLocality())) {
                return formatFromTo(a.getLocality(), b.getLocality(), length);
            }
            return formatIn(a.getLocality());
        }
        else if (a.getAdminArea() == null && b.getAdminArea() != null) {
            // Exactly one admin area is present and at least one locality is missing, so the known
            // admin area is used.
            return formatIn(b.getAdminArea());
        }
        else if (a.getAdminArea() != null && b.getAdminArea() == null) {
            return formatIn(a.getAdminArea());
        }
        else if (a.getAdminArea() == null && b.getAdminArea() == null
                && a.getLocality() == null && b.getLocality() == null) {
            // neither admin areas nor localities are known
            return formatIn(a.getCountryCode());
        }
        else {
            // admin areas are either both available or both missing here.
            // Compare them if both are available.
            if (a.getAdminArea() != null && b.getAdminArea() != null
                    && !a.getAdminArea().equals(b.getAdminArea())) {
                // Differing admin areas take priority over localities.
                return formatFromTo(a.getAdminArea(), b.getAdminArea(), length);
            }

            // proceed and compare the locality
            // Check if both the locations contain locality
            if (a.getLocality() == null && b.getLocality() != null) {
                // If one locality is missing, the other point's locality is used, even when the
                // admin areas match.
                return formatIn(b.getLocality());
            }
            else if (a.getLocality() != null && b.getLocality() == null) {
                return formatIn(a.getLocality());
            }
            else if (a.getLocality() == null && b.getLocality() == null) {
                // neither point has a locality
                if (a.getAdminArea() == null && b.getAdminArea() == null) {
                    return formatIn(a.getCountryCode());
                }
                else if ((a.getAdminArea() != null) && (b.getAdminArea() != null)) {
                    if (a.getAdminArea().equals(b.getAdminArea())) {
                        return formatIn(a.getAdminArea());
                    }
                    else {
                        return formatFromTo(a.getAdminArea(), b.getAdminArea(), length);
                    }
                }
                else if (a.getAdminArea() == null) {
                    return formatIn(b.getAdminArea());
                }
                else {
                    return formatIn(a.getAdminArea());
                }
            }
            else {
                // Both localities are NOT null compare the localities
                if (!a.getLocality().equals(b.getLocality())) {
                    return formatFromTo(a.getLocality(), b.getLocality(), length);
                }
                return formatIn(a.getLocality());
            }
        }
    }
}
