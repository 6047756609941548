package com.talvario.drivewell.model.types;

/**
 * The number of unread social messages, posted on the bus.
 */
public class UnreadSocialMessagesCount {
    public final int count;

    public UnreadSocialMessagesCount(int count) {
        this.count = count;
    }
}
