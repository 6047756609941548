package com.talvario.drivewell.common;

/**
 * Indicates how tag payloads should be encrypted
 */
public enum TagEncryptionMode {

    /**
     * Payload must be encrypted
     */
    ALWAYS,
    /**
     * It's okay for the payload to be encrypted but not required.
     */
    OPTIONAL,
    /**
     * Payload should not be encrypted
     */
    NEVER,
}
