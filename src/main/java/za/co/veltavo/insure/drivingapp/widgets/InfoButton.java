/*
 * Image button that opens an OK-only dialog with its message when tapped, and does nothing on a
 * tap while the message is null. The message comes from the InfoDialogButton styleable when the
 * button is inflated from a layout, or from setMessage when it is created in code.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.R;

/**
 * Shows a dialog with its message when clicked. Registers itself as its own click listener.
 */

public class InfoButton extends ImageButton implements View.OnClickListener {

	public static final String TAG = "InfoButton";

	final Context mContext;

	String mMessage;

	public InfoButton(Context context) { // programmatically
		super(context);
		setOnClickListener(this);
		mContext = context;
		mMessage = null;
	}

	public InfoButton(Context context, AttributeSet attrs) { // inflation
		super(context, attrs);
		setOnClickListener(this);
		// load
		mContext = context;
		// If the layout does not set the attribute, getString returns null and taps show nothing.
		// The TypedArray is recycled straight after reading because it is a pooled, shared object.
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InfoDialogButton);
		// index of the message attribute within InfoDialogButton
		mMessage = ta.getString(1);
		ta.recycle();
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public void onClick(View v) {
		CLog.v(TAG, "onClick");

		if(mMessage != null) {
			new AlertDialog.Builder(mContext)
					.setMessage(mMessage)
					.setPositiveButton("OK", null)
					.show();
		}
	}

}
