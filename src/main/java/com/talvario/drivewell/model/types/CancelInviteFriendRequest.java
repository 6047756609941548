/*
 * Request body listing the invitations to cancel; the constructor seeds the list with exactly one
 * invitation id.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class CancelInviteFriendRequest {
    @Override
    public String toString() {
        return "CancelFriendInviteRequest [invites=" + invites + "]";
    }

    List<CancelledInvitation> invites = new ArrayList<CancelledInvitation>();

    /**
     * This is an inner, non-static class, so each instance is bound to an enclosing request and is
     * created from one.
     */
    public class CancelledInvitation {
        public CancelledInvitation(int inviteId) {
            this.inviteId = inviteId;
        }
        int inviteId;
        @Override
        public String toString() {
            return "CancelledInvitation [inviteId=" + inviteId + "]";
        }
    }

    public CancelInviteFriendRequest(int inviteId) {
        invites.add(new CancelledInvitation(inviteId));
    }
}
