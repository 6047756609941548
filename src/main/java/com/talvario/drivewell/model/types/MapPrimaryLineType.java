package com.talvario.drivewell.model.types;

/**
 * How the route line under a waypoint is drawn.
 */
public enum MapPrimaryLineType {
    DEFAULT, ESTIMATED, SPEEDING_LOW, SPEEDING_MEDIUM, SPEEDING_HIGH
}
