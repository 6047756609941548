/*
 * Clickable text view whose tap only writes a log line. Its refresh() has an empty body and is
 * called once from the constructor, after mActivity is set.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.DwApp;

public class BannerAdTextView extends TextView implements View.OnClickListener {

	public static final String TAG = "BannerAdTextView";

	final DwApp mActivity;

	public void refresh() {
	}

	public BannerAdTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		// The inflating context must be a DwApp, otherwise this cast throws.
		mActivity = (DwApp)context;
		refresh();
	}

	@Override
	public void onClick(View v) {
		CLog.v(TAG, "onClick");
	}

}
