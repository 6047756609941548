package com.talvario.drivewell.adapters;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.types.RewardSettings;
import com.google.gson.reflect.TypeToken;

/**
 * A helper that reads the rewards settings from the client configuration.
 */
public class RewardsHelper {
    private static final String TAG = "RewardsHelper";

    static Model mModel;

    /**
     * Only the first non-null model is kept; later calls change nothing.
     */
    public static void init(Model model) {
        if (mModel == null && model != null) {
            mModel = model;
        }
    }

    /**
     * Parses and returns a fresh copy of the Rewards settings.
     *
     * @return The rewards settings, or null if rewards are not enabled
     */
    public static synchronized RewardSettings settings() {
        RewardSettings res = null;

        if (mModel == null) {
            throw new IllegalStateException("Must call init with valid app model before getting " +
                    "rewards settings");
        }

        // With rewards disabled, null is returned without reading the settings key.
        if (DwApplication.mClientConfigManager.getBoolean(mModel.getContext().getString(R.string.mobile_config_key_enable_rewards))) {
            String json = DwApplication.mClientConfigManager.getString(
                    mModel.getContext().getString(R.string.mobile_config_key_rewards_settings));

            // fails fast on missing rewards settings json data
            if (json != null && json.trim().length() > 0) {
                // A blank or whitespace-only string takes the exception branch below.
                res = mModel.getGson().fromJson(json, new TypeToken<RewardSettings>(){}.getType());
            } else {
                throw new IllegalStateException("mobileui:rewards_setting is invalid even though " +
                        "mobileui:enable_rewards is true");
            }
        }

        return res;
    }
}
