/*
 * Streak figures for one category: the current streak with its start, and the best streak with
 * start and end, each with a duration, distance and trip count.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

public class Streak {
    /**
     * Gson maps wire names to constants, e.g. "brake" to BRAKING; this set has six entries.
     */
    public enum Handle {
        @SerializedName("overall")
        OVERALL,
        @SerializedName("accel")
        ACCELERATION,
        @SerializedName("brake")
        BRAKING,
        @SerializedName("speeding")
        SPEEDING,
        @SerializedName("turn")
        CORNERING,
        @SerializedName("distraction")
        DISTRACTION
    }

    public static class CurrentStreak {
        public String startTs;
        public float duration;
        public float distance;
        public int tripCount;
    }

    public static class BestStreak {
        public String startTs;
        public String endTs;
        public float duration;
        public float distance;
        public int tripCount;
    }

    public Handle handle;
    public CurrentStreak current;
    public BestStreak best;
}
