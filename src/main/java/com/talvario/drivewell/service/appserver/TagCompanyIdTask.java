/*
 * Asks the app server which company owns a tag, with no request body and the MAC sent as the
 * tag_mac_address parameter. A non-null TagCompanyIdResponse counts as success.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.TagCompanyIdResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

/**
 * Asks the server which company a tag belongs to, so tags of other fleets are left alone.
 */
public class TagCompanyIdTask extends AppServerTask<Void, TagCompanyIdResponse> {
    public TagCompanyIdTask(Context context, String mac) {
        super(context, null, null, new TypeToken<TagCompanyIdResponse>() {}.getType());
        addParameter("tag_mac_address", mac);
    }

    @Override
    public NetworkResultStatus handleResult(TagCompanyIdResponse result) {
        // A null response object is reported as CLIENT_ERROR. Any non-null one is SUCCESS,
        // whatever its fields hold.
        return result == null ? NetworkResultStatus.CLIENT_ERROR : NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int code) {
        // Network errors are only logged as warnings.
        CLog.w(getTag(), "handleNetworkError code=" + code);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_tag_company_id";
    }

    @Override
    public String getTag() {
        return "AppServerTagCompanyIdTask";
    }
}
