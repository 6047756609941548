package com.talvario.drivewell.model.types;

/**
 * Body of email_support. The email is filled in from the account when missing.
 */
public class EmailSupportRequest {
    public String text;
    public String email;

    public EmailSupportRequest(String text) {
        this.text = text;
    }
}
