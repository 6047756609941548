package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to invite_friends: the texts to send, and the invitations still pending.
 */
public class InviteFriendsResponse extends FriendRequestsSentResponse {
    public List<FriendMobileText> mobileTexts;
    public List<FriendFacebookText> facebookTexts;
}
