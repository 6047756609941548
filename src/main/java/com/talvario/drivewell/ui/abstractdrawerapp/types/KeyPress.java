package com.talvario.drivewell.ui.abstractdrawerapp.types;

/**
 * A key press that the activity hands to its fragments on the bus instead of acting on it.
 */
public enum KeyPress {
    BACK_BUTTON
}
