/*
 * Wraps an optional end date given in epoch milliseconds.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class StandbyEndDate {

    public final Date endDate;

    public StandbyEndDate(long endDateMillis) {
        // Zero or negative millis mean no date, e.g. 0 leaves endDate null and toString prints
        // endDate=null.
        if(endDateMillis > 0) {
            this.endDate = new Date(endDateMillis);
        } else {
            this.endDate = null;
        }
    }

    @Override
    public String toString() {
        return "StandbyEndDate{" +
                "endDate=" + endDate +
                '}';
    }
}
