/*
 * Holds one route point with its time, speeds and speed limit. The constructor fixes two line
 * types for it: a primary one for speeding level or estimation and a secondary one for
 * distraction. Explicit line codes from the caller take precedence. Without them, the types come
 * from isEstimated, max speed against the limit, and the distracted count.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class MapWaypoint {

    public final String TAG = "MapWaypoint";

    public final double lat;    // location lat
    public final double lon;    // location lon
    public final Date ts;   // waypoint start time
    public final double avgSpeedKmh;
    public final double maxSpeedKmh;
    public final double speedLimitKmh;  // speed limit when at this location

    public final MapPrimaryLineType primaryLineType;
    public final MapSecondaryLineType secondaryLineType;

    public MapWaypoint(double lat, double lon, Date ts,
                       double avgSpeedKmh, double maxSpeedKmh, double speedLimitKmh,
                       int distractedCount, int[] lineCodes, boolean isEstimated) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgSpeedKmh = avgSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;

        // A null or empty array takes the derived branch below. A non-empty one needs at least two
        // codes, because index 1 is read without a length check. In this branch isEstimated and
        // distractedCount are ignored.
        if ((lineCodes != null) && (lineCodes.length != 0)) {
            // line codes are given: use them directly
            switch (lineCodes[0]) {
                case 1:
                    primaryLineType = MapPrimaryLineType.SPEEDING_LOW;
                    break;
                case 2:
                    primaryLineType = MapPrimaryLineType.SPEEDING_MEDIUM;
                    break;
                case 3:
                    primaryLineType = MapPrimaryLineType.SPEEDING_HIGH;
                    break;
                case -1:    // estimated
                    primaryLineType = MapPrimaryLineType.ESTIMATED;
                    break;
                // Code 0 and any unlisted number give the default line.
                default:
                    primaryLineType = MapPrimaryLineType.DEFAULT;
                    break;
            }

            // the first value in the code indicates speeding high/medium/low or estimated
            // the second value indicates distraction, or none (values 0, 1)

            switch (lineCodes[1]) {
                // Only 1 marks distraction; 0 or any other value gives the default.
                case 1:
                    secondaryLineType = MapSecondaryLineType.DISTRACTED;
                    break;
                default:
                    secondaryLineType = MapSecondaryLineType.DEFAULT;
                    break;
            }
        } else {
            // no line codes: derive the line types from speed and distraction
            if (isEstimated) {
                primaryLineType = MapPrimaryLineType.ESTIMATED;
            } else {
                // Without codes the highest level reachable is SPEEDING_LOW; medium and high come
                // only from explicit codes. For example, a max of 60 km/h in a 50 zone gives
                // SPEEDING_LOW, and 59 gives DEFAULT.
                primaryLineType = isSpeedingScaled(maxSpeedKmh, speedLimitKmh) ? MapPrimaryLineType.SPEEDING_LOW : MapPrimaryLineType.DEFAULT;
            }

            // Any positive count marks distraction; zero or a negative count leaves the default.
            secondaryLineType = (distractedCount > 0) ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        }
    }

    @Override
    public String toString() {
        return "MapWaypoint{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", ts=" + ts +
                ", avgSpeedKmh=" + avgSpeedKmh +
                ", maxSpeedKmh=" + maxSpeedKmh +
                ", speedLimitKmh=" + speedLimitKmh +
                ", primaryLineType=" + primaryLineType +
                ", secondaryLineType=" + secondaryLineType +
                '}';
    }

    /**
     * The tolerance depends on the posted limit. From 70 km/h up, speeding means at least 15%
     * over. From 30 up to 70 it means at least 10 km/h over. Below 30, or with a limit of zero or
     * less, it is never speeding.
     */
    protected boolean isSpeedingScaled(double speedKmh, double speedLimitKmh) {
        // check whether this is close to the speed limit depending on the posted speed limit

        boolean isSpeeding = false;

        if (speedLimitKmh > 0) {
            double diffKmh = speedKmh - speedLimitKmh;
            if (speedLimitKmh >= 70) {
                // At an 80 km/h limit the threshold is about 92 km/h, so 90 is not speeding and 95
                // is.
                if (speedKmh >= (1.15 * speedLimitKmh)) {
                    isSpeeding = true;
                }
            } else if (speedLimitKmh >= 30) {
                // At a 50 km/h limit, 60 is speeding and 59.9 is not.
                if ((diffKmh >= 10.0)) {
                    isSpeeding = true;
                }
            }
        }

        return isSpeeding;
    }
}
