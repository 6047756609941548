/*
 * Adds a customer mode string to the user summary fields it inherits.
 */
package com.talvario.drivewell.model.types;

/**
 * Answer to get_user_summary.
 */
public class UserSummaryResponse extends UserSummary {
    public String customerMode;
}
