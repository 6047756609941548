package com.talvario.drivewell.types;

/**
 * The screen a support email was started from; it is named in the email.
 */
public enum FeedbackSource {
    TAG_INSTALL, HELP, TRIAL_EXPIRED, RATING
}
