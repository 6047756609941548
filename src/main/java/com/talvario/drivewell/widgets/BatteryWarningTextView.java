/*
 * Shows a tappable dashboard warning when BatteryMonitor reports the battery is not OK to record a
 * drive or, failing that, when power save mode is on. refresh runs both checks on the thread pool
 * through RefreshTask. onPostExecute then applies the result on the main thread. A tap checks both
 * conditions again and opens battery settings through SleepySamsungHelper only when power save is
 * on and the battery check passes. The view must be inflated with a DwApp context, because the
 * constructor casts it.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.SleepySamsungHelper;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;

/**
 * TextView for showing "tap to fix" warnings in Dashboard fragment.
 */
public class BatteryWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "BatteryWarningTextView";
    final DwApp mActivity;

    public BatteryWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        // Inflating with any other Context throws ClassCastException.
        mActivity = (DwApp)context;
    }

    public void refresh() {
        // Each call starts a new task on the shared pool, so several refreshes can overlap, and
        // the last one to finish sets the view.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false as soon as any precondition fails: no model or configuration, or the app is
     * not in the foreground. Only then does it ask PowerManager.
     */
    private boolean checkPowerSaveEnabled() {
        // power save mode is only available from API 21
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        if (mActivity.getModel() == null || mActivity.getModel().getConfiguration() == null) {
            return false;
        }
        if (!mActivity.isForeground()) {
            return false;
        }
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return (pm != null) && (pm.isPowerSaveMode());
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // Acts only in the state where the power save warning is the one displayed: power save on
        // and battery OK. A tap during the low-battery warning does nothing.
        if (checkPowerSaveEnabled() && BatteryMonitor.get(getContext()).isBatteryOkToRecordDrive(false)) {
            SleepySamsungHelper.get(mActivity).displayBatterySettings(mActivity);
        }
    }

    private class RefreshTask extends AsyncTask<Void,Void,Void> {
        boolean lowBattery = false;
        boolean powerSaveEnabled = false;

        @Override
        protected Void doInBackground(Void... params) {
            if (checkPowerSaveEnabled()) {
                powerSaveEnabled = true;
            }
            if (!BatteryMonitor.get(getContext()).isBatteryOkToRecordDrive(false)) {
                lowBattery = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // In the background the update is dropped, and the view keeps its previous text and
            // visibility.
            if (!mActivity.isForeground()) {
                return;
            }
            // Low battery takes precedence over power save. If neither holds, the view is hidden.
            if (lowBattery) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashLowBatteryWarning)));
                setVisibility(View.VISIBLE);
            } else if (powerSaveEnabled) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashPowerSaveWarning)));
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }
}
