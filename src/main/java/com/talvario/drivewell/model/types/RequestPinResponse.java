package com.talvario.drivewell.model.types;

/**
 * Answer to login_step1; the PIN itself goes out by email or SMS.
 */
public class RequestPinResponse extends AppServerResponse {
}
