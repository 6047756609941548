package com.talvario.drivewell.model.types;

/**
 * Text and link to post when inviting Facebook friends.
 */
public class FriendFacebookText {
    public String text;
    public String link;
    public String picture;
}
