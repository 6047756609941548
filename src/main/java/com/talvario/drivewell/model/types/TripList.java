/*
 * Pairs a tag MAC with a list of processed trip summaries; the list is read and written under the
 * JSON key trips.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripList {
    public final String tagMacAddress;
    @SerializedName("trips")
    public final List<ProcessedTripSummary> trips;

    public TripList(List<ProcessedTripSummary> trips, String tagMacAddress) {
        this.trips = trips;
        this.tagMacAddress = tagMacAddress;
    }
}
