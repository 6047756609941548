package com.talvario.drivewell.model.types;

/**
 * Answer to email_support.
 */
public class EmailSupportResponse extends AppServerResponse {
}
