/*
 * Represents a badge by handle and progress, and counts it as achieved once it has a date.
 * Equality and hashing look only at whether a date exists, not at its value, and ignore claimDate
 * and the transient title, summary and URL, which are not serialized and are not copied by the
 * copy constructor.
 */
package com.talvario.drivewell.model.types;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

public class Badge implements Comparable, Serializable {
    public static String TAG = "Badge";

    public final String handle;
    public final int progress;
    public final Date date; // nullable, null == "not achieved yet"
    public final String text; // nullable
    public final String claimDate; // nullable

    public transient String summary;
    public transient String achievedUrl;
    public transient String title;

    @Override
    public String toString() {
        return "Badge{" +
                "handle='" + handle + "'" +
                ", progress=" + progress +
                ", date=" + date +
                ", text='" + text + "'" +
                ", summary='" + summary + "'" +
                ", achievedUrl='" + achievedUrl + "'" +
                ", title='" + title + "'" +
                '}';
    }

    public Badge(String handle, int progress, Date date, String text, String claimDate) {
        this.handle = handle;
        this.progress = progress;
        this.date = date;
        this.text = text;
        this.claimDate = claimDate;
    }

    public Badge(Badge b) {
        handle = b.handle;
        progress = b.progress;
        // Date is mutable, so the copy gets its own instance; the transient fields are left null.
        date = (b.date != null) ? new Date(b.date.getTime()) : null;
        text = b.text;
        claimDate = b.claimDate;
    }

    public boolean isAchieved() {
        return date != null;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        if (progress != badge.progress) return false;
        if (handle != null ? !handle.equals(badge.handle) : badge.handle != null) return false;
        // Only the presence of a date is compared, so two achieved badges with different dates are
        // equal; hashCode matches this by mixing in 1 or 0.
        if (date != null && badge.date == null) return false;
        if (date == null && badge.date != null) return false;

        return text != null ? text.equals(badge.text) : badge.text == null;

    }

    @Override
    public int hashCode() {
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + progress;
        result = 31 * result + (date != null ? 1 : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }


    @Override
    public int compareTo(@NonNull Object o) {
        // A non-Badge argument throws ClassCastException.
        Badge b = (Badge) o;
        // Unachieved badges (null date) sort before achieved ones, and achieved ones sort by date,
        // oldest first; for example, a null date compared with any date gives -1.
        if (date == null && b.date == null) return 0;
        if (date == null) return -1;
        if (b.date == null) return 1;
        return date.compareTo(b.date);
    }
}
