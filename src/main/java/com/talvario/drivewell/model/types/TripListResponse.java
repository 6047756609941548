package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_drive_list: the trips processed since the given sequence.
 */
public class TripListResponse extends AppServerResponse {
    public List<ProcessedTripSummary> drives;
    public int processingSequence;
}
