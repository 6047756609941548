/*
 * Holds a guess at GPS availability and the signal-to-noise readings behind it; count is the list
 * size taken at construction.
 */
package com.talvario.drivewell.service.tuple;

import java.util.List;

public class GpsEstimateTuple extends Tuple {
    public final boolean isLikely;
    public final List<Float> snrs;
    public final int count;
    /**
     * Not final and not set by the constructor, so it stays false until a caller assigns it.
     */
    public boolean lock;

    public GpsEstimateTuple(boolean likely, List<Float> snrs) {
        this.snrs = snrs;
        isLikely = likely;
        count = snrs.size();
    }

    @Override
    public String toString() {
        return "GpsEstimateTuple{" +
                "isLikely=" + isLikely +
                ", snr=" + snrs +
                ", count=" + count +
                ", lock=" + lock + "}";
    }

}
