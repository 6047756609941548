package com.talvario.drivewell.service;

/**
 * Thrown when no valid AWS credentials are at hand for an upload or notification.
 */
public class AwsCredentialsException extends Exception {
    public AwsCredentialsException() {
        super("No valid AWS credentials");
    }
}
