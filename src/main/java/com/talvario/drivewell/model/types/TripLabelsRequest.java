package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Body of set_drive_labels: the labels changed since the given sequence.
 */
public class TripLabelsRequest {
    public int labelSequence;
    public List<TripLabel> driveLabels;

    public TripLabelsRequest(int labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }
}
