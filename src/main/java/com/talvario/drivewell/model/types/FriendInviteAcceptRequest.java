/*
 * Each constructor builds a one-item list that cannot be changed. Exactly one of inviteId and
 * email is set, and the null one is left out by Gson's default handling of nulls.
 */
package com.talvario.drivewell.model.types;

import java.util.Collections;
import java.util.List;

/**
 * Body of accept_friend_invites: by invitation id, or by the inviter's email.
 */
public class FriendInviteAcceptRequest {
    public List<Invite> invites;

    public FriendInviteAcceptRequest(int inviteId) {
        invites = Collections.singletonList(new Invite(inviteId, null));
    }

    public FriendInviteAcceptRequest(String email) {
        invites = Collections.singletonList(new Invite(null, email));
    }

    public static class Invite {
        /**
         * inviteId is an Integer rather than an int so it can stay null when accepting by email.
         */
        public Integer inviteId;
        public String email;

        Invite(Integer inviteId, String email) {
            this.inviteId = inviteId;
            this.email = email;
        }
    }
}
