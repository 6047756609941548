/*
 * Records a shutdown or a screen event, where each screen value joins on or off with locked or
 * unlocked; the timestamp is handled by TimedTuple.
 */
package com.talvario.drivewell.service;

public class UITuple extends TimedTuple {

    public final UIEvent event;

    public UITuple(UIEvent event, TimestampSource ts) {
        super(ts);
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple [event=" + event + ", ts=" + ts + "]";
    }

    enum UIEvent {
        SCREEN_ON_LOCKED,
        SCREEN_ON_UNLOCKED,
        SCREEN_OFF_LOCKED,
        SCREEN_OFF_UNLOCKED,
        SHUTDOWN
    }
}
