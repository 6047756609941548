/*
 * Result of an invite attempt: the invitees it covered, whether it succeeded, and a flag marking a
 * phone invite.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class InviteFriendResponse {
    public boolean success;
    public boolean isPhoneInvite;
    public List<InviteFriendRequest.Invitee> invitees;

    public InviteFriendResponse(List<InviteFriendRequest.Invitee> invitees, boolean success, boolean isPhoneInvite) {
        this.success = success;
        this.invitees = invitees;
        this.isPhoneInvite = isPhoneInvite;
    }
}
