/*
 * Registers the device's Profile at the register path and applies the LoginRegisterResponse
 * locally. It records the user ID with a numeric short ID, saves the returned profile as JSON and
 * its first name in shared preferences, and switches the active drive detector when the profile
 * says whether the user has a tag. A toast summarizes what changed. Any exception while applying
 * yields LOCAL_FAILURE instead of SUCCESS.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.types.LoginRegisterResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SelfAuthenticateTask extends AppServerTask<Profile, LoginRegisterResponse> {
    public SelfAuthenticateTask(Context context, Profile request) {
        super(context, request, new TypeToken<Profile>() {}.getType(),
                new TypeToken<LoginRegisterResponse>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(LoginRegisterResponse result) {
        return applyLoginResponse(result);
    }

    public NetworkResultStatus applyLoginResponse(LoginRegisterResponse response) {
        try {
            Type profileType = new TypeToken<Profile>() {}.getType();
            String toast = "self-auth";

            // The user ID is set only when it is non-empty; the short numeric ID comes from the
            // profile, or from a random long when the response has no profile.
            if (response.userID != null && !response.userID.isEmpty()) {
                long userLong;
                if (response.profile != null) {
                    userLong = response.profile.shortUserId;
                } else {
                    userLong = CmtService.getRandom().nextLong();
                }
                mConfig.setUserID(response.userID, userLong);

                CLog.i(getTag(), "self-auth user=" + userLong);
                toast += " userid=" + userLong;
            }

            // The profile JSON is written on every apply, but the first name only when present, so
            // an earlier stored first name stays if the new profile lacks one.
            String profileJson = CmtService.getGson().toJson(response.profile, profileType);
            SharedPreferences prefs = Sp.get();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("com.talvario.drivewell.PROFILE_JSON", profileJson);
            if (response.profile != null && response.profile.firstName != null) {
                edit.putString("com.talvario.drivewell.PROFILE_FIRST_NAME", response.profile.firstName);
            }
            edit.apply();

            CLog.i(getTag(), "tagUser=" + (response.profile != null ? response.profile.tagUser : null));
            if (response.profile != null && response.profile.tagUser != null) {
                // A tagUser of true selects TAG and false selects PHONE_ONLY; null leaves the
                // current detector unchanged.
                mConfig.setActiveDriveDetector(response.profile.tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
                toast += " detector=" + (response.profile.tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
            }

            CmtService.toast(getContext(), toast, false);

            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(getTag(), "Exception", e);
        }
        return NetworkResultStatus.LOCAL_FAILURE;
    }

    public void handleNetworkError(int responseCode) {
        CLog.w(getTag(), "handleNetworkError code=" + responseCode);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/register";
    }

    @Override
    public String getTag() {
        return "AppServerSelfAuthenticateTask";
    }
}
