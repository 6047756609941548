/*
 * Collects scanned tags without duplicate MACs and picks the one with the strongest signal.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class ScannedTags {
    public final List<ScannedTag> tags = new ArrayList<>();

    public static String TAG = "ScannedTagsV2";

    public boolean contains(String mac) {
        for (ScannedTag myTag : tags) {
            if (myTag.mac.equals(mac)) {
                return true;
            }
        }

        return false;
    }

    public void add(ScannedTag tag) {
        // The first tag per MAC wins, even if a later duplicate has a higher rssi.
        if(!contains(tag.mac)) {
            tags.add(tag);
        }
    }

    public ScannedTag getHighestRssi() {
        ScannedTag highest = null;

        for(ScannedTag tag : tags) {
            // Strict > keeps the earlier tag on ties, e.g. -70, -55, -55 picks the first -55; an
            // empty list gives null.
            if(highest == null || tag.rssi > highest.rssi) {
                highest = tag;
            }
        }

        return highest;
    }
}
