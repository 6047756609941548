/*
 * Records that a tag with the given MAC address was activated, with ts set by the Tuple base
 * constructor at creation.
 */
package com.talvario.drivewell.service.tuple;

public class TagActivationTuple extends Tuple {
    public final String tagMacAddress;

    public TagActivationTuple(String tagMacAddress){
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "TagActivationTuple [tagMacAddress=" + tagMacAddress + ", ts=" + ts + "]";
    }
}
