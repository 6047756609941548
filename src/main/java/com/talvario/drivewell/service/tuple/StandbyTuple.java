/*
 * A FraudTuple for standby events that adds a method and an optional end timestamp. The base
 * payload slots stay null, and toString leaves them out.
 */
package com.talvario.drivewell.service.tuple;

public class StandbyTuple extends FraudTuple {
    public final String method;
    public final Long endTs;
    public StandbyTuple(FraudEvent event, String method, Long endTs) {
        super(event);
        this.method = method;
        this.endTs = endTs;
    }

    @Override
    public String toString() {
        return "StandbyTuple{" +
                "event='" + event + '\'' +
                ", method='" + method + '\'' +
                ", endTs=" + endTs + ", ts=" + ts +
                "}";
    }
}
