/*
 * Lists the two reasons a phone-only drive can be suppressed.
 */
package com.talvario.drivewell.service.types;

public enum PhoneOnlySuppressReason {
    PHANTOM,
    NET
}
