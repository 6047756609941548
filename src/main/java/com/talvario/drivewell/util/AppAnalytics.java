package com.talvario.drivewell.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends analytics events through the tracker. Every event is also logged through CLog, and a toast
 * is shown only while mEnableToast is set.
 */
public class AppAnalytics {

    public static final String TAG = "AppAnalytics";

    protected Context mContext;
    protected Tracker mTracker;

    private boolean mEnableToast;

    /**
     * New instance with toasts disabled.
     *
     * @param context
     */
    public AppAnalytics(Context context) {
        this(context, false);
    }

    /**
     * New instance.
     *
     * @param context
     * @param enableToast Shows toast for every event passing through.
     */
    public AppAnalytics(Context context, boolean enableToast) {

        mContext = context;
        // createTracker is protected, so a subclass can supply its own tracker here.
        mTracker = createTracker(context);
        mEnableToast = enableToast;
    }

    /**
     * Chainable setter to enable toast
     *
     * @param enableToast
     * @return this instance
     */
    public AppAnalytics setEnableToast(boolean enableToast) {
        mEnableToast = enableToast;
        return this;
    }

    public boolean isEnableToast() {
        return mEnableToast;
    }

    /**
     * Logs a screen view.
     * @param screenName
     */
    public void logScreenAppearance(String screenName) {
        // This is the only send path that skips work when no tracker was created.
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            if (mEnableToast) {
                toast("Screen " + screenName + " appeared", Toast.LENGTH_SHORT);
            }
        }
    }

    public void logScreenDisappeared(final String screenName, final long visibility) {
        mTracker.send(new HitBuilders.TimingBuilder()
                .setCategory(screenName)
                .setValue(visibility)
                .setVariable(getString(R.string.analytics_screen_view_time))
                .build());

        // toast() checks mEnableToast itself, so nothing appears on screen while toasts are off.
        toast("Screen " + screenName + " disappeared, timing = " + visibility, Toast.LENGTH_SHORT);
    }

    public void logButtonPressAnalytics(String category, String action) {
        // Events logged without a value send 0.
        logButtonPressAnalytics(category, action, 0);
    }

    public void logButtonPressAnalytics(int category, int action) {
        // The int overloads take string resource ids and resolve them through mContext, so the
        // context must be non-null.
        logButtonPressAnalytics(getString(category), getString(action));
    }

    /**
     * Logs button press analytics with a value. Both category and action are strings.
     * <p>
     * I.e.: <code>
     * logButtonPressAnalytics("Menu", "Logo", 1);
     * </code>
     */
    public void logButtonPressAnalytics(String category, String action, int value) {
        // The label is fixed to the button-press string, which keeps these events apart from
        // action and result events.
        sendAnalyticsResolved(
                category, action,
                getString(R.string.analytics_actionlabel_button_press),
                value);
    }

    public void logActionAnalytics(String category, String action) {
        logActionAnalytics(category, action, 0);
    }

    /**
     * Logs action.
     *
     * @param category  a category
     * @param action    an action
     * @param value     the value
     */
    public void logActionAnalytics(String category, String action, int value) {
        sendAnalyticsResolved(
                category, action,
                getString(R.string.analytics_actionlabel_action),
                value);
    }

    public void logResultAnalytics(int category, int action) {
        logResultAnalytics(getString(category), getString(action));
    }

    public void logResultAnalytics(String category, String action) {
        logResultAnalytics(category, action, 0);
    }


    /**
     * Logs action results.
     *
     * @param category    the category
     * @param action_name the action result name
     * @param value       the value of the result
     */
    public void logResultAnalytics(String category, String action_name, int value) {
        sendAnalyticsResolved(
                category, action_name,
                getString(R.string.analytics_action_result),
                value);
    }

    /**
     * Category and action are resource ids, but the label is sent as given.
     */
    public void sendAnalytics(int categoryStringId, int actionStringId, String label, int value) {
        sendAnalyticsResolved(getString(categoryStringId), getString(actionStringId), label, value);
    }

    /**
     * Sends analytics with the given values fully resolved.
     *
     * @param category uses as category param in Google Analytics
     * @param action   uses as action param in Google Analytics
     * @param label    uses as label param in Google Analytics
     * @param value    uses as value param in Google Analytics
     */
    public void sendAnalyticsResolved(String category, String action, String label, int value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());

        // The message is always written to the log. It is shown on screen only when toasts are
        // enabled.
        toast(label + " of " + action + " on " + category + ", value = " + value, Toast.LENGTH_SHORT);
    }

    protected Tracker createTracker(Context context) {
        // The application context is used so the tracker does not keep a reference to a
        // short-lived Activity.
        Context l_context = context.getApplicationContext();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(l_context);
        analytics.setDryRun(false);
        Log.i(TAG, "Logging Release Analytics");
        // The tracker id is read from the google_analytics_id string resource.
        return analytics.newTracker(l_context.getString(R.string.google_analytics_id));
    }

    /**
     * Logs every message first, then returns quietly when there is no context or toasts are
     * disabled.
     */
    protected void toast(final String message, final int style) {

        CLog.i(TAG, "toast: " + message);

        if (mContext == null) {
            CLog.w(TAG, "toast: no context");
            return;
        }

        Context context = mContext.getApplicationContext();
        if (context == null) {
            return;
        }

        if (mEnableToast) {
            Toast toast = Toast.makeText(context, message, style);
            // Tints the toast background purple, rgb(128, 0, 128), so debug toasts stand out from
            // ordinary ones.
            toast.getView().getBackground().setColorFilter(Color.rgb(128, 0, 128), PorterDuff.Mode.SRC_IN);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    @NonNull
    protected final String getString(@StringRes int resId) {
        return mContext.getString(resId);
    }
}
