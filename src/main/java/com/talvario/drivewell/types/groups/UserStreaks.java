/*
 * Pairs one user's id with the StreakSet Gson reads from the same JSON, plus self and user links.
 * toString nests the StreakSet and Link formats into one line.
 */
package com.talvario.drivewell.types.groups;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UserStreaks {

    public static Type SERIALIZABLE_TYPE = new TypeToken<UserStreaks>() {}.getType();

    public StreakSet streaks;
    public Integer user_id;
    @SerializedName("_links")
    public Link links;

    @Override
    public String toString() {
        return String.format("{user_id = %s, streaks = %s, links = %s}", user_id, streaks, links);
    }


    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("user")
        public String user;

        @Override
        public String toString() {
            return String.format("{ self = '%s', user = '%s'}", self, user);
        }
    }
}
