/*
 * Records a phone call state of ringing, off-hook or idle, with the timestamp handled by
 * TimedTuple. callState is private, so other code sees it only through toString.
 */
package com.talvario.drivewell.service;

public class TelephoneTuple extends TimedTuple {

    private final TelephoneEvent callState;

    public TelephoneTuple(TelephoneEvent callState, TimestampSource ts) {
        super(ts);
        this.callState = callState;
    }

    @Override
    public String toString() {
        return "TelephoneTuple [callState=" + callState + ", ts=" + ts + "]";
    }


    enum TelephoneEvent {
        CALL_STATE_RINGING,
        CALL_STATE_OFFHOOK,
        CALL_STATE_IDLE
    }
}
