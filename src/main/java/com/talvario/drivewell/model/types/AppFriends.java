/*
 * Holds a server list of friends and answers whether a contact shares any email address with one
 * of them, building a set of friend emails on the first lookup and reusing it afterwards.
 */
package com.talvario.drivewell.model.types;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppFriends extends AppServerResponse {
    public List<AppFriend> friends;
    Set<String> emails;

    /**
     * Rebuilds the set from scratch and skips friends with no email; with a null list the set
     * stays empty, so every later lookup returns false.
     */
    void prepare() {
        emails = new HashSet<>();
        if (friends==null) {
            return;
        }
        for (AppFriend f: friends) {
            if (f.email!=null) {
                emails.add(f.email);
            }
        }
    }

    @Override
    public String toString() {
        return "AppFriends{" +
                "friends=" + friends +
                "} " + super.toString();
    }

    // lazily builds the email set on first use
    public boolean contains(SimpleContact c) {
        if (c.emails==null || c.emails.size()==0) {
            return false;
        }
        if (emails==null) {
            prepare();
        }
        for (String e : c.emails) {
            if (emails.contains(e)) {
                return true;
            }
        }
        return false;
    }

    public AppFriends(List<AppFriend> friends) {
        this.friends = friends;
    }

    public int size() {
        return friends.size();
    }
}
