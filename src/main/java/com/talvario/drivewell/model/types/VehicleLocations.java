/*
 * Server answer holding the last known location of each listed tag.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Answer to get_tag_locations.
 */
public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> tags;
}
