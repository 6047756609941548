/*
 * Base fragment that inflates the layout named by mLayoutResId and, once its activity exists,
 * binds to the hosting AbstractDrawerActivity to fetch the model and configuration. It pushes its
 * title to the action bar and stays registered on the event bus only between onResume and onPause.
 * Subclasses must set mLayoutResId, and optionally mTitleResId, before the view is created. An
 * intent extra can trigger a fine-location permission request, and a grant is broadcast. Helpers
 * cover text views, switches, toasts, network state and marketing text.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

public abstract class AbstractFragment extends Fragment {

	public static final String TAG = "AbstractFragment";

    protected View mFragmentView;

    protected int mLayoutResId;

    /**
     * -1 means no title resource, so setTitle leaves mTitle as it is (empty unless a subclass set
     * it).
     */
    protected int mTitleResId = -1;
    protected CharSequence mTitle = "";

    protected boolean mCreatedOptionsMenu;
    protected Model mModel;
    protected Configuration mConfig;
	protected AbstractDrawerActivity mActivity;
	boolean mIsBusRegistered = false;

    String mCoachMarkTag = null;
	Boolean mSyncIconIsRotating = false;
    MenuItem mSyncMenuItem;
    private IntentFilter mIntentFilter;

    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		CLog.v(TAG,"onCreateView");
		// mFragmentView is the root that setTextView and getSwitchValue search, so those helpers
		// only work after this runs.
		mFragmentView = inflater.inflate(mLayoutResId, container, false);
        return mFragmentView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CLog.v(TAG,"onActivityCreated");
		// The cast fails unless the host is an AbstractDrawerActivity, and mActivity, mModel and
		// mConfig stay null until here, so helpers that use them need this step first.
		mActivity = (AbstractDrawerActivity)getActivity();
		mModel = mActivity.getModel();
		mConfig = mModel.getConfiguration();

		// The resource title must be resolved into mTitle before it is passed to the action bar.
		setTitle(mTitleResId);
		setFragmentTitle(mTitle);

		Intent intent = mActivity.getIntent();
		// The request runs only when the extra's value equals its own key, ignoring case; removing
		// it means later reads of the same activity intent do not ask again.
		String intentAction = intent.getStringExtra("extra.REQUEST_GPS_PERMISSION");
		if ("extra.REQUEST_GPS_PERMISSION".equalsIgnoreCase(intentAction)) {
			intent.removeExtra("extra.REQUEST_GPS_PERMISSION");
			// Request code 200 is the one handled in onRequestPermissionsResult.
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					200);
		}
	}

	public Model getModel() {
		return mModel;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 200: {
				// Only one permission was requested, so only the first result is checked; an empty
				// result array sends nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CLog.v(TAG, "onRequestPermissionsResult: ACTION_GPS_PERMISSION_GRANTED");
					// The action name is resolved through IntentResolver.r, and the broadcast lets
					// other components react to the grant.
					Intent intent = new Intent(IntentResolver.r(mActivity, "action.GPS_PERMISSION_GRANTED"));
					mActivity.sendBroadcast(intent);
				}
				break;
			}
		}
	}

	public void setTitle(int titleResId) {
		if (titleResId != -1) {
			mTitle = getString(titleResId);
		}
	}

    protected void setFragmentTitle(CharSequence title) {
		// The activity is null while the fragment is detached; then the title is only logged.
		FragmentActivity activity = getActivity();
		if (activity != null) {

			CLog.v(TAG,"setFragmentTitle title="+title);

			AbstractDrawerActivity nda = (AbstractDrawerActivity) activity;

			nda.setActionBarTitle(title);
		} else {
			CLog.v(TAG,"setFragmentTitle no activity title="+title);
		}
    }

	protected void setTextView(int resId, int stringId) {
		setTextView(resId, getString(stringId));
	}

	protected void setTextView(int resId, String value) {
		// A null value, a missing root or a missing view is only logged, never thrown; a found
		// view is assumed to be a TextView.
		if (value != null) {
			if (mFragmentView == null) { // this can fail if setTextView is called before the view has been inflated
                CLog.w(TAG, "fragmentView is null");
				return;
			}

			View textView = mFragmentView.findViewById(resId);
			if (textView == null) {
				CLog.d(TAG, "View is null");
			} else {
				((TextView) textView).setText(value);
			}
		} else {
			CLog.d(TAG, "value is null");
		}
	}


	/**
	 * Returns false when no view has this id; needs onCreateView to have run.
	 */
	public boolean getSwitchValue(int resId) {
		Switch aSwitch = (Switch) mFragmentView.findViewById(resId);
		boolean isChecked = false;
		if (aSwitch!=null){
			isChecked = aSwitch.isChecked();
		}
		return isChecked;
	}

	protected void toast(String tag, int messageId, int duration) {
		String message = getString(messageId);
		toast(tag, message, duration);
	}

	protected void toast(String tag, String message, int duration) {
		CLog.i(tag, "toast: " + message);
		// isAdded guards against a null activity; the message is still logged under the caller's
		// tag.
		if (!isAdded()) {
			CLog.w(TAG, "toast: no activity");
		} else {
			Context context = getActivity();
			Toast.makeText(context, message, duration).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CLog.v(TAG,"onResume");
		// The flag keeps register and unregister paired, so events are delivered only while
		// resumed.
		if (!mIsBusRegistered) {
			BusProvider.getInstance().register(this);
			mIsBusRegistered = true;
		}
		// The activity stores the title (the drawer reads it back on closing) and the action bar
		// shows it.
		mActivity.setFragmentTitle(mTitle);
		setFragmentTitle(mTitle);
	}

	@Override
	public void onPause() {
		super.onPause();
		CLog.v(TAG, "onPause");
		if (mIsBusRegistered) {
			BusProvider.getInstance().unregister(this);
			mIsBusRegistered = false;
		}
	}

	public void hideSoftKeyboard() {
		mActivity.hideSoftKeyboard();
	}


	/**
	 * Draws the icon in the top half of a bitmap twice as tall, leaving the lower half
	 * transparent; a 48x48 icon gives a 48x96 bitmap.
	 */
	public Drawable getCenteredIcon(int drawableResId) {
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), drawableResId);
		Bitmap centeredIcon = Bitmap.createBitmap(icon.getWidth(), icon.getHeight() * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(centeredIcon);
		canvas.drawBitmap(icon, 0.0f, 0.0f, null);
		return new BitmapDrawable(this.getResources(), centeredIcon);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the options-menu callbacks below would not be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onBackButtonPressed() {
		CLog.w(TAG, "onBackButtonPressed not overridden");
	}

	/**
	 * Subclasses override userRequestedSync; the default only logs.
	 */
	protected void onSyncClick() {
		userRequestedSync();
	}

    protected void userRequestedSync() {
		CLog.v(TAG, "userRequestedSync not implemented");
    }

	protected void onHelpClick() {
		if (mCoachMarkTag != null) {
			CLog.w(TAG,"Shoud show coach mark tag");
		} else {
			CLog.w(TAG,"Help shown with null coach mark tag");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		CLog.v(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Get marketing para.
	 */
	protected String getMarketingString(String key, int defaultId) {
		// A marketing entry for the key wins; when resolve returns null the string resource
		// defaultId is used.
		MarketingMaterial mm = mModel.getMarketing().resolve(key);
		String result;
		if (mm != null) {
			result = mm.text;
		} else {
			result = getString(defaultId);
		}
		return result;
	}
}
