package com.talvario.drivewell.model.types;

/**
 * A friend invitation received.
 */
public class FriendRequest {
    public int inviteId;
    public String fromName;
}
