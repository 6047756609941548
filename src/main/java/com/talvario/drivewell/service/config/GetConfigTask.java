/*
 * Describes the configuration request: path /mobile/v3/get_config, a query string with the stored
 * config_version, the device model and the OS release, and a response parsed into a
 * String-to-String map. Any parsed response is reported as SUCCESS, and ConfigFetcher reads the
 * raw body and the code itself.
 */
package com.talvario.drivewell.service.config;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

class GetConfigTask extends AppServerTask<Void, HashMap<String, String>> {
    private final String path;

    GetConfigTask(@NonNull Context context) {
        // The TypeToken gives the response type as HashMap<String, String>.
        super(context, null, null, new TypeToken<HashMap<String, String>>() {}.getType());
        path = "/mobile/v3/get_config";
    }

    @Override
    public String getParameterString() {
        // config_version is "1" when none is stored. Values are URL-encoded, so a model "AB 12" is
        // sent as hardware_model=AB+12.
        String parameterString = "?config_version=" + Sp.get().getString("config_version", "1");
        try {
            parameterString += "&hardware_model=" + URLEncoder.encode(Build.MODEL, "utf-8");
            parameterString += "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            CLog.e("AppServerGetConfigTask", e.getMessage());
        }
        return parameterString;
    }

    public NetworkResultStatus checkResponse(HashMap<String, String> response) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getTag() {
        return "AppServerGetConfigTask";
    }

    /**
     * Errors are left to ConfigFetcher, which checks the status and code.
     */
    @Override
    public void handleNetworkError(int code) {
        // do nothing
    }

    @Override
    public NetworkResultStatus handleResult(HashMap<String, String> map) {
        return checkResponse(map);
    }
}
