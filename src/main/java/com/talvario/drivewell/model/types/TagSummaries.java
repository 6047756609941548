package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.TagSummary;

import java.util.List;

/**
 * The tags seen by the telematics service, posted on the bus.
 */
public class TagSummaries {
    public final List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }
}
