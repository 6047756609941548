/*
 * Wraps a layout, label and progress bar found in a parent view so they act as one button.
 * Enabling switches the layout and label together, and loading disables both while showing the
 * spinner.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StandardButtonHelper{
	final ProgressBar mProgress;
	final TextView mText;
	final ViewGroup mLayout;
	/**
	 * Starts false, but the views keep their own enabled state until setEnabled is first called.
	 */
	boolean mIsEnabled = false;
	View.OnClickListener mOnClickListener;
	
	public StandardButtonHelper(View view, int layout, int text, int progress){
		mLayout = (ViewGroup)view.findViewById(layout);
		mText = (TextView)view.findViewById(text);
		mProgress = (ProgressBar)view.findViewById(progress);
	}
	
	public void setEnabled(boolean enabled){
		mIsEnabled = enabled;
		mLayout.setEnabled(enabled);
		mText.setEnabled(enabled);
	}
	
	public boolean isEnabled(){
		return mIsEnabled;
	}
	
	public void setLoading(boolean loading){
		setEnabled(!loading);
		// INVISIBLE rather than GONE keeps the progress bar's space, so the layout does not shift
		// when loading toggles.
		mProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	public void setOnClickListener(View.OnClickListener onClickListener){
		mOnClickListener = onClickListener;
		mLayout.setOnClickListener(onClickListener);
	}

	public void performClick(View view){
		// Calls the stored listener directly, ignoring the enabled flag, and needs
		// setOnClickListener to have run first.
		mOnClickListener.onClick(view);
	}
	
	public void setText(CharSequence text){
		mText.setText(text);
	}

}
