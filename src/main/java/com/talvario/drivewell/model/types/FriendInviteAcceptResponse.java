package com.talvario.drivewell.model.types;

/**
 * Answer to accept_friend_invites: the invitations still pending.
 */
public class FriendInviteAcceptResponse extends FriendRequestsResponse {
}
