/*
 * Response carrying a vehicle list, as Vehicle objects from the datamodel package.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.datamodel.types.Vehicle;

import java.util.List;

public class UpsertVehicleResponse extends AppServerResponse {
    public final List<Vehicle> vehicles;

    public UpsertVehicleResponse(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
