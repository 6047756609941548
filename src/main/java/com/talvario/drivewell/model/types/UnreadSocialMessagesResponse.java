/*
 * Server answer holding a list of social messages and a message sequence number.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_unread_messages and mark_messages_read.
 */
public class UnreadSocialMessagesResponse extends AppServerResponse {
    public List<SocialMessage> messages;
    public int messageSequence;
}
