/*
 * This reuses the accept request's Invite shape with only inviteId set, inside a one-item list
 * that cannot be changed.
 */
package com.talvario.drivewell.model.types;

import java.util.Collections;
import java.util.List;

/**
 * Body of ignore_friend_invites.
 */
public class FriendInviteIgnoreRequest {
    public List<FriendInviteAcceptRequest.Invite> invites;

    public FriendInviteIgnoreRequest(int inviteId) {
        invites = Collections.singletonList(new FriendInviteAcceptRequest.Invite(inviteId, null));
    }
}
