/*
 * Groups the current and best streak for five driving categories as Gson reads them, maps them by
 * Streak.Handle on demand, and converts them into a flat List<Streak>. toLegacyStreakList goes
 * through getDataMap, so the map is always built before conversion. Each of its entries becomes
 * one Streak.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.model.types.Streak.BestStreak;
import com.talvario.drivewell.model.types.Streak.CurrentStreak;
import com.talvario.drivewell.model.types.Streak.Handle;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreakSet {

    public static Type SERIALIZABLE_TYPE = new TypeToken<StreakSet>() {}.getType();

    public StreakValue distraction, speeding, brake, accel, turn;

    /**
     * Transient, so Gson neither writes nor expects this cache. It is filled once on the first
     * getDataMap call.
     */
    transient HashMap<Handle, StreakValue> mDataMap = null;

    public HashMap<Handle, StreakValue> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<Handle, StreakValue>();
            mDataMap.put(Handle.ACCELERATION, accel);
            mDataMap.put(Handle.BRAKING, brake);
            mDataMap.put(Handle.CORNERING, turn);
            mDataMap.put(Handle.DISTRACTION, distraction);
            mDataMap.put(Handle.SPEEDING, speeding);
        }
        return mDataMap;
    }

    public static class StreakValue {
        public CurrentStreak current;
        public BestStreak best;

        @Override
        public String toString() {
            return String.format("{current = %s, best = %s}", current, best);
        }
    }

    @Override
    public String toString() {
        return String.format("{distraction = %s, speeding = %s, brake = %s, accel = %s, turn = %s}",
                distraction, speeding, brake, accel, turn);
    }

    public List<Streak> toLegacyStreakList() {
        ArrayList<Streak> result = new ArrayList<Streak>();
        // Iterates HashMap keys, so the list order is unspecified. A category missing from the
        // JSON yields a null StreakValue, and reading its best field throws NullPointerException.
        for (Handle handle : getDataMap().keySet()) {
            // mDataMap is non-null here because getDataMap() in the loop header has already built
            // it.
            StreakValue streakValue = mDataMap.get(handle);
            Streak streak = new Streak();
            streak.handle = handle;
            streak.best = streakValue.best;
            streak.current = streakValue.current;
            result.add(streak);
        }

        return result;
    }
}
