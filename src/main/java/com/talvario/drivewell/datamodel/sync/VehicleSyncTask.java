/*
 * Downloads the vehicle list with no request body and hands it to VehicleDb.setVehicles. Network
 * errors are ignored here, so Syncher.run alone decides from the status code whether a failed
 * fetch counts against the pass.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.VehicleList;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

public class VehicleSyncTask extends AppServerTask<Void, VehicleList> {
    private final VehicleDb vehicleDb;

    public VehicleSyncTask(Context context) {
        super(context, null, null, new TypeToken<VehicleList>(){}.getType());
        // VehicleDb is looked up once, when the task is constructed.
        vehicleDb = VehicleDb.get(context);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles_v2";
    }

    @Override
    public String getTag() {
        return "AppServerGetVehiclesTask";
    }

    @Override
    public NetworkResultStatus handleResult(VehicleList vehicles) {
        return updateVehicles(vehicles);
    }

    @Override
    public void handleNetworkError(int code) {

    }

    public NetworkResultStatus updateVehicles(VehicleList vehicleList) {
        // Expects a non-null list: vehicleList.vehicles is read without a check, unlike the null
        // check in ProfileSyncTask.
        vehicleDb.setVehicles(vehicleList.vehicles);
        return NetworkResultStatus.SUCCESS;
    }

}
