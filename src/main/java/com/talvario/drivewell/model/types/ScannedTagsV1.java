/*
 * Deprecated list of ScannedTagV1 entries kept free of duplicate MACs by a linear contains check
 * before each add.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ScannedTagsV1 {
    public final List<ScannedTagV1> tags = new ArrayList<>();

    public static String TAG = "ScannedTagsV1";

    public boolean contains(String mac) {
        for (ScannedTagV1 myTag : tags) {
            if (myTag.mac.equals(mac)) {
                return true;
            }
        }

        return false;
    }

    public void add(ScannedTagV1 tag) {
        // A repeated MAC is ignored, so the first entry for it stays.
        if(!contains(tag.mac)) {
            tags.add(tag);
        }
    }

}
