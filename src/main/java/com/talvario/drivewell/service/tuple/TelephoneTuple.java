/*
 * Records a phone call-state change as one of four TelephoneEvent values, with ts set at creation
 * by the base constructor. callState has no getter, so it can only be read through toString.
 */
package com.talvario.drivewell.service.tuple;

public class TelephoneTuple extends Tuple {
    private final TelephoneEvent callState;

   public TelephoneTuple(TelephoneEvent callState) {
       this.callState = callState;
   }

   public enum TelephoneEvent {
       CALL_STATE_RINGING,
       CALL_STATE_OFFHOOK,
       CALL_STATE_IDLE,
       CALL_STATE_UNAVAILABLE
   }

    @Override
    public String toString() {
        return "TelephoneTuple [callState=" + callState + ", ts=" + ts + "]";
    }
}
