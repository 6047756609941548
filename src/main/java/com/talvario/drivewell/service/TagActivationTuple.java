/*
 * Records that a tag, identified by its MAC address string, was activated, with the timestamp
 * handled by TimedTuple.
 */
package com.talvario.drivewell.service;

public class TagActivationTuple extends TimedTuple {
    public final String tagMacAddress;

    public TagActivationTuple(String tagMacAddress, TimestampSource ts) {
        super(ts);
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "TagActivationTuple [tagMacAddress=" + tagMacAddress
                + ", ts=" + ts + "]";
    }

}
