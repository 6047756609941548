/*
 * Compact location for SVR alerts: the time in seconds, float coordinates, accuracy and speed.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.tuple.Location;

public class SvrLocation {

    final long ts;
    final float lat;
    final float lon;
    final float acc;
    final float sp;

    SvrLocation(Location location) {
        // Converts milliseconds to seconds by truncation, so 4500 becomes 4.
        this.ts = location.ts/1000;
        this.lat = (float) location.lat;
        this.lon = (float) location.lon;
        this.acc = location.acc;
        this.sp = location.sp;
    }

    @Override
    public String toString() {
        // Coordinates are left out of the printed form.
        return "SvrLocation{" +
                "ts=" + ts +
                ", acc=" + acc +
                ", sp=" + sp +
                '}';
    }
}
