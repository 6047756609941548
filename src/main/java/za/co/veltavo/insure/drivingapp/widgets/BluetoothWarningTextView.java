/*
 * Shows a tappable warning while tag-based drive detection is active and Bluetooth is off, and
 * hides it otherwise. refresh() posts a check to the activity's handler with a one-second delay.
 * The check runs only on API 18 and above, and only when the model and its configuration exist and
 * the app is in the foreground. A tap asks the system to turn Bluetooth on.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.DiApp;
import za.co.veltavo.insure.drivingapp.R;

@SuppressWarnings("deprecation")
public class BluetoothWarningTextView extends TextView implements View.OnClickListener {
	public static final String TAG = "BTLETextView";

	final DiApp mActivity;

	/**
	 * Looked up on the first check that finds tags enabled, then reused by later checks.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	public BluetoothWarningTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		mActivity = (DiApp)context;
		setText(Html.fromHtml(context.getString(R.string.dashBluetoothWarning)));
		CLog.v(TAG, "ctor");
	}

	public void refresh() {
		mActivity.getHandler().postDelayed(new DisplayTask(), 1000);
	}

	class DisplayTask implements Runnable {
		public void run() {
			if (android.os.Build.VERSION.SDK_INT >= 18) { // Jelly Bean MR2
				checkBt();
			}
		}
	}

	@TargetApi(18)
	private void checkBt() {
		if (mActivity.getModel() != null && mActivity.getModel().getConfiguration() != null && mActivity.isForeground()) {

			final boolean tagsEnabled = (mActivity.getModel().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG);
			// With tags disabled, the adapter is never looked up, and the short-circuit in
			// bringUpMessage leaves it unused. If the service or adapter is missing, the method
			// returns and visibility stays as it was.
			if (tagsEnabled && mBluetoothAdapter == null) {
				final BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) {
					mBluetoothAdapter = null;
					return;
				} else {
					mBluetoothAdapter = bluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						CLog.w(TAG, "Failed to get BluetoothAdapter");
						return;
					}
				}
			}
			final boolean bringUpMessage = (tagsEnabled && !mBluetoothAdapter.isEnabled());
			final int newVisibility = bringUpMessage ? View.VISIBLE : View.GONE;
			// Visibility is set only when it actually changes.
			if (getVisibility() != newVisibility) {
				setVisibility(newVisibility);
			}
			CLog.v(TAG, "refresh " + bringUpMessage);

		}
	}

	@Override
	public void onClick(View v) {
		CLog.v(TAG, "onClick");
		mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

}
