package com.talvario.drivewell.model.types;

/**
 * Text to send by SMS to invite a friend.
 */
public class FriendMobileText {
    public String mobile;
    public String text;
}
