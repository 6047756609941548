package com.talvario.drivewell.model.types;

/**
 * Answer to cancel_friend_invites: the invitations still pending.
 */
public class CancelInviteFriendResponse extends FriendRequestsSentResponse {
}
