/*
 * Fetches a vehicle list from the app server and stores, for each vehicle, its primary and
 * secondary session keys and its battery level in TagDb under the tag's MAC address. The base task
 * is given the VehicleTagList type and the request path. handleResult casts the result and passes
 * it to saveVehicleTags.
 */
package com.talvario.drivewell.service.tag;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.talvario.drivewell.service.types.TagSessionKey;
import com.talvario.drivewell.service.types.VehicleTag;
import com.talvario.drivewell.service.types.VehicleTagList;
import com.google.gson.reflect.TypeToken;

public class VehicleTagSyncTask extends AppServerTask {

    private final TagDb tagDb;

    @Override
    public NetworkResultStatus handleResult(Object res) {
        VehicleTagList vehicleTagList = (VehicleTagList) res;
        return saveVehicleTags(vehicleTagList);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_vehicles";
    }

    @Override
    public String getTag() {
        return "AppServerGetTagsTask";
    }

    public VehicleTagSyncTask(Context context) {
        super(context, null, null, new TypeToken<VehicleTagList>(){}.getType());
        tagDb = TagDb.get(context);
    }

    /**
     * A null list or null vehicles field saves nothing. An exception on one vehicle is logged and
     * the loop goes on, and SUCCESS is returned in every case.
     */
    public NetworkResultStatus saveVehicleTags(VehicleTagList vehicleTags) {
        if ((vehicleTags != null) && (vehicleTags.vehicles != null)) {
            for (VehicleTag vehicleTag : vehicleTags.vehicles) {
                try {
                    tagDb.saveTagSessionKeys(vehicleTag.tagMacAddress,
                            new TagSessionKey(vehicleTag.primarySessionKey, vehicleTag.primarySessionKeyHash),
                            new TagSessionKey(vehicleTag.secondarySessionKey, vehicleTag.secondarySessionKeyHash));
                    tagDb.setTagBatteryLevel(vehicleTag.tagMacAddress, vehicleTag.batteryLevel);
                } catch (Exception e) {
                    CLog.e(getTag(), "Recording keys to TagDb", e);
                }
            }
        }
        return NetworkResultStatus.SUCCESS;
    }

    /**
     * Network errors produce no action in this task.
     */
    @Override
    public void handleNetworkError(int ex) {
    }
}
