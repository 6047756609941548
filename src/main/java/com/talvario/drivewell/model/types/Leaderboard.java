/*
 * Leaderboard response made of categories. Each category has a title, a count, the caller's own
 * rank, a list of top users and optional display flags. UserRank is the per-row record, and
 * TopUser extends it with a friend id, photo URL, team, badges and an isYou flag. UserRank and
 * Category implement Serializable.
 */
package com.talvario.drivewell.model.types;

import java.io.Serializable;
import java.util.List;

public class Leaderboard extends AppServerResponse {

    /**
     * One leaderboard row. The no-argument constructor leaves every field null.
     */
    public static class UserRank implements Serializable {
        public Integer rank;
        public String name;
        public Float score;
        public Float distance;
        public String state;
        public String description;

        public UserRank() {
        }

        public UserRank(Integer rank, String name, Float score, Float distance, String state) {
            this.rank = rank;
            this.name = name;
            this.score = score;
            this.distance = distance;
            this.state = state;
        }

        @Override
        public String toString() {
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }

        /**
         * Compares rank, name, score and distance with null-safe checks and ignores state and
         * description. Because it checks getClass, a TopUser never equals a plain UserRank.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UserRank userRank = (UserRank) o;

            if (rank != null ? !rank.equals(userRank.rank) : userRank.rank != null) return false;
            if (name != null ? !name.equals(userRank.name) : userRank.name != null) return false;
            if (score != null ? !score.equals(userRank.score) : userRank.score != null)
                return false;
            return distance != null ? distance.equals(userRank.distance) : userRank.distance == null;
        }

        /**
         * Hashes rank, name and score only, which stays consistent with equals because equal rows
         * agree on those three fields. Example: rank 2 with null name and score gives
         * 31*(31*2+0)+0 = 1922.
         */
        @Override
        public int hashCode() {
            int result = rank != null ? rank.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (score != null ? score.hashCode() : 0);
            return result;
        }
    }

    /**
     * Inherits equals and hashCode, so friendId, isYou, team, badges and photoUrl play no part in
     * equality.
     */
    public static class TopUser extends UserRank {
        public int friendId;
        public Boolean isYou;
        public String team;
        public List<Badge> badges;
        public String photoUrl;

        public TopUser(Integer rank, String name, Float score, Float distance, String state, String photoUrl, int friend_id) {
            super(rank, name, score, distance, state);
            this.photoUrl = photoUrl;
            this.friendId = friend_id;
        }

        /**
         * Uses the same layout as UserRank's output with friend_id added at the end. photoUrl,
         * team, badges and isYou are not printed.
         */
        @Override
        public String toString() {
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    ", friend_id =" + friendId + '\'' +
                    '}';
        }
    }

    /**
     * One ranked list. The navigation and display fields are not set by the constructor, so they
     * stay null unless filled later.
     */
    public static class Category implements Serializable {
        public String title;
        public String description;
        public Integer count;
        public UserRank userRank;
        public List<TopUser> topUsers;
        public String navLabel;
        public Boolean displayCount;
        public Boolean displayInviteFriends;
        public Boolean displayStateColumn;
        public Boolean hideUserExpansion;

        public Category(String title, Integer count, UserRank userRank, List<TopUser> topUsers) {
            this.title = title;
            this.count = count;
            this.userRank = userRank;
            this.topUsers = topUsers;
        }
    }

    public List<Category> categories;
}
