/*
 * A label that shows or hides itself according to whether the service manager reports a tag
 * connected. Each refresh call checks half a second later on the host's handler. The hosting
 * context must be a DiApp, since the constructor casts it.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.drivingapp.DiApp;
import za.co.veltavo.insure.drivingapp.R;

public class TagConnectionStateTextView extends TextView {
	public static final String TAG = "TagConnectionStateTextView";
	final DiApp mActivity;
	
	public TagConnectionStateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (DiApp)context;
		setText(Html.fromHtml(context.getString(R.string.dashInfoTagIsConnected)));
	}
	
	public void refresh(){
		mActivity.getHandler().postDelayed(new DisplayTask(), 500);
	}
	
	class DisplayTask implements Runnable{
		@Override
		public void run(){
			// The update is skipped when the model or service manager is absent or the activity is
			// in the background, so the label keeps its current visibility.
			if(mActivity.getModel() == null || mActivity.getModel().getServiceManager() == null || !mActivity.isForeground())
				return;
			boolean connected = mActivity.getModel().getServiceManager().isTagConnected();
			CLog.v(TAG,  "connected=" + connected);
			// GONE rather than INVISIBLE, so the hidden label frees its layout space.
			int request = connected ? View.VISIBLE : View.GONE;
			if(getVisibility() != request)
				setVisibility(request);
		}
	}
}
