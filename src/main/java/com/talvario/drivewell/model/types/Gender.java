package com.talvario.drivewell.model.types;

/**
 * Names match the server's values.
 */
public enum Gender {
    male, female
}
