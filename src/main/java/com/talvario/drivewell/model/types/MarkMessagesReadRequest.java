/*
 * Holds a friend's ID and a message sequence number as two mutable ints, both set by the
 * constructor.
 */
package com.talvario.drivewell.model.types;

/**
 * Body of mark_messages_read.
 */
public class MarkMessagesReadRequest {
    public int friendId;
    public int messageSequence;

    public MarkMessagesReadRequest(int friendId, int messageSequence) {
        this.friendId = friendId;
        this.messageSequence = messageSequence;
    }
}
