/*
 * Leaderboard subtype holding a list of friends given to the constructor. Its toString reports
 * only that list.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class Friends extends Leaderboard {

    public List<AppFriend> friends;

    public Friends(List<AppFriend> friends) {
        this.friends = friends;
    }

    @Override
    public String toString() {
        return "LeaderboardResponse [friends=" + friends + "]";
    }
}
