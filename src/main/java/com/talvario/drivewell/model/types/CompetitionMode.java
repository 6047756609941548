package com.talvario.drivewell.model.types;

/**
 * Whether the user's summary says a competition is running.
 */
public enum CompetitionMode {
    ACTIVE, NOT_ACTIVE
}
