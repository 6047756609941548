/*
 * Fetches the profile without a request body and stores it through UserManager. A 401 reply
 * deauthorizes the user, and Syncher.run then counts that rejection as done rather than failed.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.datamodel.UserManager;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.google.gson.reflect.TypeToken;

/**
 * downloads and updates active profile
 */
public class ProfileSyncTask extends AppServerTask<Void, Profile> {
    public ProfileSyncTask(Context context) {
        // There is no request body or request type; only the Profile response type is given.
        super(context, null, null, new TypeToken<Profile>(){}.getType());
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_profile";
    }

    @Override
    public String getTag() {
        return "AppServerProfileTask";
    }

    @Override
    public NetworkResultStatus handleResult(Profile profile) {
        return saveProfile(profile);
    }

    @Override
    public void handleNetworkError(int code) {
        // Only 401 triggers deauthorization; other error codes are left for the caller to judge.
        if (code == 401) {
            CLog.i("AppServerProfileTask", "User not authorized, logging out");
            UserManager userManager = UserManager.get(getContext());
            userManager.deauthorize();
        }
    }

    public NetworkResultStatus saveProfile(Profile profile) {
        // A null profile is skipped but still reported as SUCCESS, so the sync pass does not
        // reschedule because of it.
        if (profile != null) {
            UserManager userManager = UserManager.get(getContext());
            userManager.set(profile, null);
        }

        return NetworkResultStatus.SUCCESS;
    }
}
