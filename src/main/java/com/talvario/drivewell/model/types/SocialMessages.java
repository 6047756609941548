package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The messages exchanged with one friend, posted on the bus.
 */
public class SocialMessages {
    public final List<SocialMessage> messages;

    public SocialMessages(List<SocialMessage> messages) {
        this.messages = messages;
    }
}
