/*
 * Carries a leaderboard response as public mutable fields. It holds a list of categories, and each
 * category has display flags, the caller's own rank and a list of top users. Rank and score are
 * kept as strings and distance as a Float.
 */
package com.talvario.drivewell.types;

import com.talvario.drivewell.model.types.AppServerResponse;

import java.util.List;

public class Leaderboard extends AppServerResponse {

    public List<Category> categories;

    public class Category {
        public String description;
        public String title;
        public Boolean displayStateColumn;
        public Boolean displayInviteFriends;
        public String navLabel;
        public UserRank userRank;
        public List<TopUser> topUsers;
    }

    public class UserRank {
        public String rank;
        public String name;
        public String score;
        public String state;
        public Float distance;
        public String description;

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
    }

    /**
     * Adds only the isYou flag, and the inherited toString leaves that flag out.
     */
    public class TopUser extends UserRank {
        public Boolean isYou;
    }

}
