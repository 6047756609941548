/*
 * Shows a fixed Bluetooth warning; tapping it asks the system to enable Bluetooth. refresh posts a
 * DisplayTask to the app's handler with a one-second delay, and checkBt then decides visibility.
 * checkBt returns early, leaving visibility unchanged, when the model or configuration is missing,
 * the app is not in the foreground, or the customer is TRIAL or VITALITY_ACTIVE. Otherwise the
 * warning shows only when the active drive detector is TAG and TagConstants.canBtScan reports
 * false.
 */
package com.talvario.drivewell.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.service.CLog;

/**
 * TextView for showing "tap to fix" warnings in Dashboard fragment.
 */
public class BluetoothWarningTextView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = "BTLETextView";
    final DwApp mActivity;

    public BluetoothWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        mActivity = (DwApp)context;

        // The text is set once here; checkBt only toggles visibility.
        setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));

        CLog.v(TAG, "ctor");
    }

    public void refresh() {
        // Every call posts its own task, so several calls within a second each run checkBt.
        mActivity.getHandler().postDelayed(new DisplayTask(), 1000);
    }

    @TargetApi(18)
    private void checkBt() {
        if (mActivity.getModel() == null || mActivity.getModel().getConfiguration() == null) {
            return;
        }
        if (!mActivity.isForeground()) {
            return;
        }
        // no warning for trial and active Vitality customers
        if (mActivity.getModel().getAccountManager() != null) {
            CustomerType customerType = mActivity.getModel().getAccountManager().getCustomerType();
            if (customerType == CustomerType.TRIAL ||
                customerType == CustomerType.VITALITY_ACTIVE) {
                return;
            }
        }
        DriveDetectorType drivedetector = mActivity.getModel().getConfiguration().getActiveDriveDetector();
        if ((drivedetector==DriveDetectorType.TAG) && !TagConstants.canBtScan(mActivity)) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
        CLog.v(TAG, "refresh " + (getVisibility() == View.VISIBLE));
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // ACTION_REQUEST_ENABLE opens the system prompt asking the user to turn Bluetooth on.
        mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    class DisplayTask implements Runnable {
        @Override
        public void run() {
            checkBt();
        }
    }
}
