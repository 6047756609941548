package com.talvario.drivewell.model.types;

/**
 * The kind of a contact's phone number.
 */
public enum PhoneNumberType {
    MOBILE, HOME, WORK, OTHER
}
