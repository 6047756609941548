/*
 * No constructor, so the fields stay 0 and null until set.
 */
package com.talvario.drivewell.model.types;

/**
 * Body of send_message.
 */
public class SendSocialMessageRequest {
    public int friendId;
    public SocialMessageType messageType;
}
