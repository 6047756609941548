package com.talvario.drivewell.model.types;

import com.talvario.drivewell.datamodel.types.Vehicle;

import java.util.List;

/**
 * Answer to get_vehicles_v2, also posted on the bus when the linked vehicles are loaded.
 */
public class Vehicles extends AppServerResponse {
    public List<Vehicle> vehicles;

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
