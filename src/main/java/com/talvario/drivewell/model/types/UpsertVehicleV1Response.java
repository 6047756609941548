package com.talvario.drivewell.model.types;

/**
 * Answer to the legacy add_vehicle and update_vehicle.
 */
public class UpsertVehicleV1Response extends AppServerResponse {
}
