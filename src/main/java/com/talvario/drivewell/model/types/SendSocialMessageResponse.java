package com.talvario.drivewell.model.types;

/**
 * Answer to send_message.
 */
public class SendSocialMessageResponse extends AppServerResponse {
}
