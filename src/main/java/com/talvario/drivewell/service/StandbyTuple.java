/*
 * Pairs a FraudEvent with a method string and a nullable Long end time, passing the event and
 * timestamp source to FraudTuple; toString prints all four values.
 */
package com.talvario.drivewell.service;

public class StandbyTuple extends FraudTuple {
    public final Long endTs;
    public final String method;

    public StandbyTuple(FraudEvent event, String method, Long endTs, TimestampSource ts) {
        super(event, ts);
        this.method = method;
        this.endTs = endTs;
    }

    @Override
    public String toString() {
        return "StandbyTuple{" +
            "event='" + event + '\'' +
            "method='" + method + '\'' +
            ", endTs=" + endTs +
            ", ts=" + ts +
            '}';
    }
}
