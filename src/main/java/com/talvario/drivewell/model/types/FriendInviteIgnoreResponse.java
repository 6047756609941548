package com.talvario.drivewell.model.types;

/**
 * Answer to ignore_friend_invites: the invitations still pending.
 */
public class FriendInviteIgnoreResponse extends FriendRequestsResponse {
}
