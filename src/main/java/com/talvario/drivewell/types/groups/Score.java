/*
 * Carries one user's driving-score snapshot as read by Gson: per-category Float values, a date and
 * the user id. getDataMap projects twelve of the categories onto ScoreHistory.Handle keys for
 * lookup by handle; km and trips are not included. The Type constants let generic code deserialize
 * a single Score or a ResultSegment of them.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class Score implements SerializableToJSON {

    public static Type SERIALIZABLE_TYPE = new TypeToken<Score>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Score>>() {}.getType();
    
    public Float overall, roads, night, speeding, smoothness, timeofday, distraction,
            accel, turn, coverage, brake, km, distance, trips;
    public Date date;
    public Integer user_id;
    
    /**
     * Cache for getDataMap. It stays null until the first call.
     */
    HashMap<ScoreHistory.Handle, Float> mDataMap = null;
    
    public HashMap<ScoreHistory.Handle, Float> getDataMap() {
        // Built once and then reused, so later changes to the Float fields do not show in the map.
        // A category absent from the JSON becomes a null value, making get() return null both for
        // that case and for an unmapped handle.
        if (mDataMap == null) {
            mDataMap = new HashMap<ScoreHistory.Handle, Float>();
            mDataMap.put(ScoreHistory.Handle.ACCELERATION, accel);
            mDataMap.put(ScoreHistory.Handle.BRAKING, brake);
            mDataMap.put(ScoreHistory.Handle.CORNERING, turn);
            mDataMap.put(ScoreHistory.Handle.COVERAGE, coverage);
            mDataMap.put(ScoreHistory.Handle.DISTANCE, distance);
            mDataMap.put(ScoreHistory.Handle.DISTRACTION, distraction);
            mDataMap.put(ScoreHistory.Handle.SMOOTHNESS, smoothness);
            mDataMap.put(ScoreHistory.Handle.SPEEDING, speeding);
            mDataMap.put(ScoreHistory.Handle.ROADS, roads);
            mDataMap.put(ScoreHistory.Handle.NIGHT, night);
            mDataMap.put(ScoreHistory.Handle.TIME_OF_DAY, timeofday);
            mDataMap.put(ScoreHistory.Handle.OVERALL, overall);
        }
        return mDataMap;
    }
    
    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }
}
