/*
 * Score series for one category: handle names the category and data holds the DateScore entries.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ScoreHistory {
    /**
     * Gson maps wire strings onto constants through SerializedName, e.g. "turn" reads as CORNERING
     * and "accel" as ACCELERATION, and writes them back the same way.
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
        DISTRACTION,
        @SerializedName("distance")
        DISTANCE,
        @SerializedName("smoothness")
        SMOOTHNESS,
        @SerializedName("timeofday")
        TIME_OF_DAY,
        @SerializedName("roads")
        ROADS,
        @SerializedName("coverage")
        COVERAGE,
        @SerializedName("night")
        NIGHT
    }

    public Handle handle;
    public ArrayList<DateScore> data;
}
