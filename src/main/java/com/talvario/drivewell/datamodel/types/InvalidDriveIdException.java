/*
 * Checked exception that carries only a message string.
 */
package com.talvario.drivewell.datamodel.types;

public class InvalidDriveIdException extends Exception {
    public InvalidDriveIdException(String message) {
        super(message);
    }
}
