/*
 * The list can be null when the response has no tips.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_tips.
 */
public class DrivingTips extends AppServerResponse {
    public List<DrivingTip> tips;

    public DrivingTips(List<DrivingTip> tips) {
        this.tips = tips;
    }

    /**
     * A null list counts as zero tips.
     */
    public int size() {
        return tips == null ? 0 : tips.size();
    }
}
