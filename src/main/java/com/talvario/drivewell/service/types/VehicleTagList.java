/*
 * Wraps a list of VehicleTag entries and is deprecated like VehicleTag; toString relies on each
 * entry's own toString, so session keys stay out of the output.
 */
package com.talvario.drivewell.service.types;

import java.util.List;

@Deprecated
public class VehicleTagList {
    public final List<VehicleTag> vehicles;

    public VehicleTagList(List<VehicleTag> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VehicleTagList{");
        sb.append("vehicles=").append(vehicles);
        sb.append('}');
        return sb.toString();
    }
}
