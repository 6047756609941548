package com.talvario.drivewell.model.types;

/**
 * How a pull request is queued: OK is throttled per caller, NONE and FORCED run at once, SOON runs
 * shortly.
 */
public enum Delay {
    OK, NONE, SOON, FORCED
}
