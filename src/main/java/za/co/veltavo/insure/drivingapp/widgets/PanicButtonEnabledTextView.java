package za.co.veltavo.insure.drivingapp.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.DwApp;
import za.co.veltavo.insure.drivingapp.R;

/**
 * Clicking opens the settings fragment. The context must be a DwApp, or the cast in the
 * constructor throws ClassCastException.
 */
public class PanicButtonEnabledTextView extends TextView implements View.OnClickListener {
    public static final String TAG = "PanicButtonEnabledTextView";
    final DwApp mActivity;
    public PanicButtonEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp) context;
        setText(Html.fromHtml(context.getString(R.string.dashInfoPanicButtonEnabled)));
    }

    public void refresh() {
        // Runs 500 ms later on the app handler. Each call posts its own task.
        mActivity.getHandler().postDelayed(new DisplayTask(), 500);
    }

    class DisplayTask implements Runnable {
        @Override
        public void run() {
            // Does nothing without a model or while the app is in the background. Otherwise the
            // view shows while the tag is connected and the panic button is enabled.
            if (mActivity.getModel()==null || !mActivity.isForeground()) return;
            CLog.v(TAG, "connected=" + mActivity.getModel().getServiceManager().isTagConnected() +
                    " enabled=" + mActivity.getModel().getConfiguration().isPanicButtonEnabled());
            int visibility = mActivity.getModel().getServiceManager().isTagConnected()
                    && mActivity.getModel().getConfiguration().isPanicButtonEnabled() ? VISIBLE : GONE;
            if (getVisibility() != visibility)
                setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        mActivity.showFragment("SettingsFragment");
    }
}
