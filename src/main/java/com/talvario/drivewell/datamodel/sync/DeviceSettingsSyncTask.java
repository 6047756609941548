/*
 * Posts the device settings to the app server. The request type is passed to the base task and the
 * response type is null. Any result counts as success and network errors are ignored, so
 * Syncher.run alone decides from the status code whether the post failed.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.types.DeviceSettingsRequest;
import com.talvario.drivewell.datamodel.types.DeviceSettingsResponse;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

public class DeviceSettingsSyncTask extends AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> {

    public DeviceSettingsSyncTask(Context context,DeviceSettingsRequest request) {
        // The request body type is given here, and null stands in the response-type position that
        // ProfileSyncTask fills.
        super(context,request,new TypeToken<DeviceSettingsRequest>(){}.getType(),null);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/update_device_settings";
    }

    @Override
    public String getTag() {
        return "AppServerSendDeviceSettings";
    }

    @Override
    public void handleNetworkError(int code) {
    }

    @Override
    public NetworkResultStatus handleResult(DeviceSettingsResponse response) {
        return acceptResponse(response);
    }

    /**
     * Returns SUCCESS whatever the response holds, including null.
     */
    public NetworkResultStatus acceptResponse(DeviceSettingsResponse response) {
        return NetworkResultStatus.SUCCESS;
    }
}
