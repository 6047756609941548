package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_drive_labels and set_drive_labels.
 */
public class TripLabelsResponse extends AppServerResponse {
    public int labelSequence;
    public List<TripLabel> driveLabels;
}
