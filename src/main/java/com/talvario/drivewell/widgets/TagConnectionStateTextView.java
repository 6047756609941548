/*
 * Shows the tag-connected text only while the active drive detector is a tag, Bluetooth scanning
 * is possible and the service manager reports the tag as connected. refresh does not change the
 * view itself; it posts a task to the activity handler that reads the state half a second later.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.service.CLog;

public class TagConnectionStateTextView extends AppCompatTextView {

    public static final String TAG = "TagConnectionStateTextView";

    /**
     * The constructor casts the view's context, so this view can only be inflated inside a DwApp.
     */
    final DwApp mActivity;

    /**
     * Records the last applied visibility only so that changes are logged at info level.
     */
    int mVisible = View.GONE;

    public TagConnectionStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mActivity = (DwApp)context;
        setText(Html.fromHtml(context.getString(R.string.dashInfoTagIsConnected)));
    }

    /**
     * Wait for the state about 1/2 second after update, to make sure it really stays out of date.
     */
    public void refresh() {
        // Each call posts a separate task, so quick repeated refreshes each apply the state as it
        // is when they run.
        mActivity.getHandler().postDelayed( new DisplayTask(), 500);
    }

    class DisplayTask implements Runnable {

        @Override
        public void run() {
            // With no model or service manager yet, the view keeps whatever visibility it already
            // has.
            if (mActivity.getModel()==null || mActivity.getModel().getServiceManager()==null) {
                return;
            }
            if (!mActivity.isForeground()) {
                return; // leave it in current state
            }
            boolean tagEnabled = mActivity.getModel().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG ;
            // Short-circuit evaluation means the Bluetooth and connection checks run only when the
            // tag is the active detector.
            boolean connected = tagEnabled && TagConstants.canBtScan(mActivity) && mActivity.getModel().getServiceManager().isTagConnected();
            int visibility = connected ? View.VISIBLE : View.GONE;

            if (mVisible != visibility) {
                CLog.i(TAG, "set visibility to " + ((visibility == View.GONE) ? "gone" : "visible"));
                mVisible = visibility;
            }

            setVisibility(visibility);

            CLog.v(TAG, "refresh " + (visibility == View.VISIBLE));

        }
    }
}
