/*
 * Request body listing friend ids to remove, each wrapped in a Removal entry; it is built either
 * from a prepared list or from a single id.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class RemoveFriendRequest {

    class Removal {
        int friendId;

        public Removal(int friendId) {
            super();
            this.friendId = friendId;
        }

        @Override
        public String toString() {
            return "Removal [friendId=" + friendId + "]";
        }
    }

    List<Removal> friends;

    public RemoveFriendRequest(List<Removal> friends) {
        super();
        this.friends = friends;
    }

    /**
     * Wraps one id into a new one-element list, e.g. 42 gives [Removal [friendId=42]].
     */
    public RemoveFriendRequest(int friendId) {
        super();
        friends = new ArrayList<Removal>();
        this.friends.add(new Removal(friendId));
    }

    @Override
    public String toString() {
        return "RemoveFriendRequest [friends=" + friends + "]";
    }
}
