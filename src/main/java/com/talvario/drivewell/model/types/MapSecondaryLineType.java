package com.talvario.drivewell.model.types;

/**
 * Whether a waypoint is drawn with the distraction overlay.
 */
public enum MapSecondaryLineType {
    DEFAULT, DISTRACTED
}
