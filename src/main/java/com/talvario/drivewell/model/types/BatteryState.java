/*
 * Lists three battery conditions: normal, low and power-saving mode.
 */
package com.talvario.drivewell.model.types;

public enum BatteryState {
    OK,
    LOW,
    POWER_SAVE;
}
