/*
 * Decides, per registration token, whether the app runs LIVE, SEMILIVE or DARK, and swaps screens
 * to match. The token is loaded from preferences in the constructor and replaced in onAuthorized.
 * The mode is computed lazily from a treatment-schedule JSON held in marketing materials and
 * cached in mCurrentMode; pause, stop and deauthorization clear that cache so the next read
 * rechecks the clock. When a computed mode differs from the last persisted one, it is stored and
 * the new-results notification setting is adjusted.
 */
package com.talvario.drivewell.darkmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.types.DarkModeTreatments.Mode;
import com.talvario.drivewell.types.DarkModeTreatments.Schedule;
import com.talvario.drivewell.types.DarkModeTreatments.Treatment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

public class DarkModeManager {
    private static final String TAG = "DarkModeManager";
    private final Model mModel;
    private DarkModeTreatments.Mode mCurrentMode = null;
    /**
     * Read once; when false no token is loaded or saved, getCurrentMode always returns LIVE and no
     * screen is replaced.
     */
    private final boolean mIsDarkModeEnabled;
    /**
     * Matched against treatment keys and persisted under REG_TOKEN.
     */
    private String mRegToken;
    private static String REG_TOKEN = "APP_REG_TOKEN";
    private static String LAST_MODE = "LAST_MODE";

    public DarkModeManager(Model model) {
        mModel = model;
        mIsDarkModeEnabled = mModel.getContext().getResources().getBoolean(R.bool.enableDarkMode);
        if (mIsDarkModeEnabled) {
            mRegToken = AppPrefs.get(mModel.getContext()).getString(REG_TOKEN, null);
            CLog.i(TAG, "ctor " + mRegToken);
        }
    }

    /**
     * Stores only a non-null token that differs from the current one; it does not clear
     * mCurrentMode, so a cached mode holds until the next pause or stop.
     */
    public void onAuthorized(Profile profile) {
        if (profile==null) return;
        if (profile.regToken==null) return;
        if (!mIsDarkModeEnabled) return;
        if (mRegToken!=null) {
            if (profile.regToken.equals(mRegToken)) {
                return;
            }
        }
        CLog.v(TAG, "onAuthorized " + mRegToken);
        mRegToken = profile.regToken;
        AppPrefs.get(mModel.getContext()).edit().putString(REG_TOKEN, profile.regToken).apply();
    }

    // returns null to use the live view
    public DwFragment getNewOverrideFragment(String name) {
        // The order matters: terms is replaced with a fresh instance even before login, while
        // unauthenticated users and names starting with EnableTag always get the live screen.
        if (!mIsDarkModeEnabled)
            return null;

        if (name.equals(TermsAndConditionsViewFragment.TAG)) {
            return TermsAndConditionsViewFragment.newInstance();
        }

        if (!mModel.isAuthenticated())
            return null;

        if (name.startsWith("EnableTag")) {
            // don't override these
            return null;
        }

        Mode mode = getCurrentMode();

        // DARK replaces every other screen with DarkFragment; SEMILIVE replaces only
        // VariableLeaderboardFragment.
        switch (mode) {
            case DARK:
                return DarkFragment.newInstance();
            case SEMILIVE:
                if (name.equals("VariableLeaderboardFragment"))
                    return FeatureNotAvailableFragment.newInstance();
                else {
                    return null;
                }
            case LIVE:
            default:
                return null;
        }
    }

    public void onStop() {
        mCurrentMode = null; // allow clock time to advance
    }

    public void onPause() {
        mCurrentMode = null; // allow clock time to advance
    }

    /**
     * Clears the token in memory but not in preferences, so a new instance reloads it.
     */
    public void onDeauthorized() {
        mCurrentMode = null;
        mRegToken = null;
    }

    // returns the current mode, computing it if not cached
    public Mode getCurrentMode() {
        if (!mIsDarkModeEnabled)
            return Mode.LIVE;

        if (mCurrentMode == null)
            mCurrentMode = computeCurrentMode();

        return mCurrentMode;
    }

    private Mode computeCurrentMode() {
        MarketingMaterial material = MarketingMaterialsManager.get(mModel.getContext()).resolve("TREATMENT_SCHEDULE_JSON_STRING");
        // Falls back to reading the raw materials JSON from preferences; a missing JSON makes
        // fromJson return null and the lookup throw, so the last persisted mode is returned
        // instead (default fromInt(1)).
        if (material==null) {
            CLog.w(TAG, "Cannot find marketing material TREATMENT_SCHEDULE_JSON_STRING");
            try {
                Gson gson = mModel.getGson();
                SharedPreferences prefs = mModel.getContext().getSharedPreferences("marketing_manager_prefs", Context.MODE_PRIVATE);
                String json = prefs.getString("com.talvario.drivewell.MARKETING_MATERIALS_JSON", null);
                Type type = new TypeToken<MarketingMaterials>() {}.getType();
                MarketingMaterials marketingMaterials = gson.fromJson(json, type);

                MarketingMaterial v = marketingMaterials.materials.get("TREATMENT_SCHEDULE_JSON_STRING");
                if (v==null) throw new Exception("Could not find key TREATMENT_SCHEDULE_JSON_STRING");
                material = v;
            } catch(Exception ex) {
                CLog.e(TAG, "inline load of MM failed", ex);
                int iLast = AppPrefs.get(mModel.getContext()).getInt(LAST_MODE, 1);
                return DarkModeTreatments.fromInt(iLast);
            }
        }

        // parse the treatments object
        try {
            DarkModeTreatments treatments =  mModel.getGson().fromJson(material.text, new TypeToken<DarkModeTreatments>(){}.getType());
            CLog.v(TAG, "treatments "+treatments+" regToken="+mRegToken);

            // find the matching key
            Treatment found = null;
            // The first treatment whose key equals the token wins; a null token matches none and
            // yields LIVE.
            for (Treatment t : treatments.treatments) {
                if (t.key.equals(mRegToken)) {
                    found = t;
                    break;
                }
            }
            if (found==null) {
                CLog.v(TAG, "no matching treatment: using LIVE");
                return Mode.LIVE;
            }
            CLog.v(TAG, "regToken="+mRegToken+" treatment="+found.schedule);

            // find the current mode for this key
            Date now = new Date();
            Mode mode = Mode.DARK;
            // Entries are scanned in order and the first whose end is still in the future gives
            // the mode; if every entry has ended, DARK applies. Example: entries ending yesterday
            // (LIVE) and tomorrow (SEMILIVE) give SEMILIVE.
            for (Schedule s : found.schedule) {
                long end = s.endDatetime.getTime();
                if (end > now.getTime()) {
                    mode = s.mode;
                    break;
                }
            }

            // The -1 default means nothing is stored yet, so lastMode stays null and the first
            // computation always persists and updates notifications.
            int iLast = AppPrefs.get().getInt(LAST_MODE, -1);
            Mode lastMode = null;
            if (iLast>=0) {
                lastMode = DarkModeTreatments.fromInt(iLast);
            }
            if (lastMode!=mode) {
                CLog.i(TAG, "switching from "+lastMode+" to "+mode);
                AppPrefs.get(mModel.getContext()).edit().putInt(LAST_MODE, DarkModeTreatments.toInt(mode)).apply();
                updatePushNotificationPreference(mode);
            } else {
                CLog.i(TAG, "darkMode "+mode);
            }
            return mode;
        } catch (Exception ex) {
            CLog.e(TAG, "computeCurrentMode", ex);
            // Parse errors give LIVE, unlike a missing material, which falls back to the stored
            // mode.
            return Mode.LIVE;
        }
    }

    /**
     * DARK forces notifications off; any other mode sets them to the resource default, replacing
     * whatever value was set before.
     */
    private void updatePushNotificationPreference(Mode mode) {
        // value that we want as user default
        boolean flag = mModel.getContext().getResources().getBoolean(R.bool.notifyOnNewResultsDefault);
        // A. if switching to dark, then set notify = false
        // B. if switching to semilive/live then set notify = default
        if (mode==Mode.DARK)
            flag = false;
        mModel.getDeviceSettingsManager().setNotifyOnNewResults(flag);
    }


}
