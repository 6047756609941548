/*
 * Pairs a date with a float score; toString throws if date is null.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class DateScore {
    public Date date;
    public float score;

    @Override
    public String toString() {
        return "DateScore [date=" + date.toString() + " score=" + score
                + "]";
    }

}
