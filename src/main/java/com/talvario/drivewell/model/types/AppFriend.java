/*
 * Each field is public and mutable, and the constructor only copies its arguments in.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * A friend on the leaderboard.
 */
public class AppFriend {
    public int friendId;
    public String name;
    public String email;
    public float score;
    public int rank;
    public Gender gender;
    public String photoUrl;
    public String ehash;
    public List<Badge> badges;

    public AppFriend(int friendId, String name, String email, float score, int rank, Gender gender,
                     String photoUrl, String ehash, List<Badge> badges) {
        this.friendId = friendId;
        this.name = name;
        this.email = email;
        this.score = score;
        this.rank = rank;
        this.gender = gender;
        this.photoUrl = photoUrl;
        this.ehash = ehash;
        this.badges = badges;
    }

    /**
     * Only the id, name, score and rank appear in the text; the email, photo URL, ehash and badges
     * are left out.
     */
    @Override
    public String toString() {
        return "AppFriend{friendId=" + friendId + ", name=" + name + ", score=" + score + ", rank=" + rank + "}";
    }
}
