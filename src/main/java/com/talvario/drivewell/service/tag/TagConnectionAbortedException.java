package com.talvario.drivewell.service.tag;

/**
 * Signals that a tag connection was aborted.
 */
public class TagConnectionAbortedException extends Exception {
    /**
     * Checked exception, so callers must catch or declare an aborted tag connection.
     */
    public TagConnectionAbortedException(String message) {
        super(message);
    }
}
