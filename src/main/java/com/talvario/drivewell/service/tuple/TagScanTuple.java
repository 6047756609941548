/*
 * Records a single tag scan result: the tag's MAC address, a delay value and an rssi reading, with
 * ts set at creation. The fields are package-private, so outside this package they are visible
 * only through toString.
 */
package com.talvario.drivewell.service.tuple;

public class TagScanTuple extends Tuple {
    final String tagMacAddress;
    final long delay;
    final int rssi;

    public TagScanTuple(String tagMacAddress, long delay, int rssi){
        this.tagMacAddress = tagMacAddress;
        this.delay = delay;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "TagScanTuple{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", delay=" + delay +
                ", rssi=" + rssi +
                ", ts=" + ts +
                '}';
    }
}
