/*
 * Unchecked exception with an optional message and no cause.
 */
package com.talvario.drivewell.api;

public class CmtRuntimeException extends RuntimeException {

    public CmtRuntimeException() {
    }

    public CmtRuntimeException(String message) {
        super(message);
    }
}
