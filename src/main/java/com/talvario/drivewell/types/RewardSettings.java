/*
 * Describes a reward program as Gson-mapped data: score thresholds paired with reward amounts, the
 * unit of those amounts, the program's start and end times, an interval in days and a minimum
 * distance in kilometres. Every field is final and is set either by the constructor or by Gson,
 * and nothing here computes from them.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class RewardSettings {

    @SerializedName("reward_levels")
    public final List<RewardLevels> rewardLevels;
    @SerializedName("reward_units")
    public final String rewardUnits;
    @SerializedName("program_start_date_time")
    public final Date programStartDateTime;
    @SerializedName("program_end_date_time")
    public final Date programEndDateTime;
    @SerializedName("reward_interval_days")
    public final int rewardIntervalDays;
    @SerializedName("minimum_distance_km")
    public final int minimumDistanceKM;

    /**
     * The last parameter is stored as minimumDistanceKM, which is serialized as
     * minimum_distance_km, so callers pass kilometres even though the parameter name omits the
     * unit.
     */
    public RewardSettings(final List<RewardLevels> rewardLevels, final String rewardUnits,  final Date programStartDateTime,
            final Date programEndDateTime, final int rewardIntervalDays, final int minimumDistance) {
        this.rewardLevels = rewardLevels;
        this.rewardUnits = rewardUnits;
        this.programStartDateTime = programStartDateTime;
        this.programEndDateTime = programEndDateTime;
        this.rewardIntervalDays = rewardIntervalDays;
        this.minimumDistanceKM = minimumDistance;
    }

    public String toString() {
        return "RewardSettings{" +
                "rewardLevels=" + rewardLevels +
                ", rewardUnits='" + rewardUnits + '\'' +
                ", programStartDateTime=" + programStartDateTime +
                ", programEndDateTime=" + programEndDateTime +
                ", rewardIntervalDays=" + rewardIntervalDays +
                ", minimumDistanceKM=" + minimumDistanceKM +
                '}';
    }


    /**
     * This is a non-static inner class, so each instance is tied to an enclosing RewardSettings.
     * Each instance pairs a float score threshold with a float reward amount.
     */
    public class RewardLevels {

        @SerializedName("score_threshold")
        public final float scoreThreshold;
        @SerializedName("reward_amount")
        public final float rewardAmount;

        public RewardLevels(final float scoreThreshold, final float rewardAmount) {
            this.scoreThreshold = scoreThreshold;
            this.rewardAmount = rewardAmount;
        }

        public String toString() {
            return "RewardLevels{" +
                    "scoreThreshold=" + scoreThreshold +
                    ", rewardAmount=" + rewardAmount +
                    '}';
        }
    }
}
