/*
 * Counters and per-category user scores, where -1 marks a value as not in use. isUserScored tells
 * whether any category score was set, and toString prints the scores with one decimal.
 */
package com.talvario.drivewell.model.types;

public class TripMetrics {
    // these default to -1 to denote non-use
    public int goodTrips = -1;
    public int goodAccelTrips = -1;
    public int goodBrakeTrips = -1;
    public int goodTurnTrips = -1;
    public int goodSpeedingTrips = -1;
    /**
     * These two are boxed and start null instead of -1, so for them unused means null.
     */
    public Integer noDistractionCurrentStreak = null;
    public Integer noDistractionBestStreak = null;
    /**
     * Fields without an initializer start at 0, not -1: totalTrips, carfreeTrips, userScoreKm and
     * userScoreTrips.
     */
    public int totalTrips;
    public int carfreeTrips;

    public float userScoreAccel = -1;
    public float userScoreBrake = -1;
    public float userScoreTurn = -1;
    public float userScoreSpeeding = -1;
    public float userScorePhoneMotion = -1;
    public float userScoreNight = -1;
    public float userScoreTimeofday= -1;
    public float userScoreRoads = -1;
    public float userScoreSmoothness = -1;
    public float userScoreDistance = -1;
    public float userScoreKm;
    public int userScoreTrips;

    public TripMetrics() {
    }

    public boolean isUserScored() {
        // True if any of the ten category scores differs from -1, e.g. all -1 except
        // userScoreNight = 72.5 gives true; userScoreKm and userScoreTrips are not checked. The
        // comparison is exact, so a score computed to exactly -1 counts as unset.
        return (userScoreAccel != -1) || (userScoreBrake != -1) || (userScoreTurn != -1) || (userScoreSpeeding != -1)
                || (userScorePhoneMotion != -1) || (userScoreNight != -1) || (userScoreTimeofday != -1) || (userScoreRoads != -1)
                || (userScoreSmoothness != -1) || (userScoreDistance != -1);
    }

    @Override
    public String toString() {
        // String.format uses the default locale, so an unused score prints as -1.0, or as -1,0
        // where the locale uses a decimal comma.
        return "TripMetrics{" +
                "goodTrips=" + goodTrips +
                ", goodAccelTrips=" + goodAccelTrips +
                ", goodBrakeTrips=" + goodBrakeTrips +
                ", goodTurnTrips=" + goodTurnTrips +
                ", goodSpeedingTrips=" + goodSpeedingTrips +
                ", noDistractionCurrentStreak=" + noDistractionCurrentStreak +
                ", noDistractionBestStreak=" + noDistractionBestStreak +
                ", totalTrips=" + totalTrips +
                ", carfreeTrips=" + carfreeTrips +
                ", userScoreAccel=" + String.format("%.1f", userScoreAccel) +
                ", userScoreBrake=" + String.format("%.1f", userScoreBrake) +
                ", userScoreTurn=" + String.format("%.1f", userScoreTurn) +
                ", userScoreSpeeding=" + String.format("%.1f", userScoreSpeeding) +
                ", userScorePhoneMotion=" + String.format("%.1f", userScorePhoneMotion) +
                ", userScoreNight=" + String.format("%.1f", userScoreNight) +
                ", userScoreTimeofday=" + String.format("%.1f", userScoreTimeofday) +
                ", userScoreRoads=" + String.format("%.1f", userScoreRoads) +
                ", userScoreSmoothness=" + String.format("%.1f", userScoreSmoothness) +
                ", userScoreDistance=" + String.format("%.1f", userScoreDistance) +
                ", userScoreKm=" + String.format("%.1f", userScoreKm) +
                ", userScoreTrips=" + userScoreTrips +
                '}';
    }

}
