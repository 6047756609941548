/*
 * One message exchanged with a friend: its direction, its date and its type, plus an ID when one
 * is known.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * A cheer or taunt exchanged with a friend.
 */
public class SocialMessage {
    public int id;
    public int friendId;
    public boolean wasSent;
    public Date messageDate;
    public SocialMessageType messageType;

    public SocialMessage(int friendId, Date messageDate, boolean wasSent, SocialMessageType messageType) {
        this.friendId = friendId;
        this.messageDate = messageDate;
        this.wasSent = wasSent;
        this.messageType = messageType;
    }

    /**
     * Delegates to the four-argument constructor, whose parameter order differs (date before
     * wasSent), and then sets id; the other constructor leaves id at 0.
     */
    public SocialMessage(int id, int friendId, boolean wasSent, Date messageDate, SocialMessageType messageType) {
        this(friendId, messageDate, wasSent, messageType);
        this.id = id;
    }
}
