package com.talvario.drivewell.model.types;

/**
 * Answer to activate: the activated profile.
 */
public class ActivateResponse extends Profile {
}
