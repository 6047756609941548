/*
 * Records a screen or shutdown event. The enum combines screen on/off with locked/unlocked into
 * single values, and ts is stamped at construction.
 */
package com.talvario.drivewell.service.tuple;

public class UITuple extends Tuple {
    public enum UIEvent {
        SCREEN_ON_LOCKED,
        SCREEN_ON_UNLOCKED,
        SCREEN_OFF_LOCKED,
        SCREEN_OFF_UNLOCKED,
        SHUTDOWN
    }

    public final UIEvent event;

    public UITuple(UIEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple [event=" + event + ", ts=" + ts + "]";
    }
}
