package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.ui.abstractdrawerapp.drawer.NavigationDrawerItem;
import com.talvario.drivewell.ui.abstractdrawerapp.drawer.NavigationDrawerListAdapter;

import java.util.ArrayList;
import java.util.List;

import za.co.veltavo.insure.drivingapp.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    
    /**
     * Both reads and writes of PREF_USER_LEARNED_DRAWER must use this file name, or the drawer
     * auto-opens again.
     */
    public static final String APP_PREFS_KEY = "DI_prefs"; // App preferences file key used by the app to save data

	protected AbstractDrawerActivity mActivity;

    private static final String TAG = "NavDrawerFragment";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private List<NavigationDrawerItem> mDrawerItems;

    private int mCurrentSelectedPosition = 0;
    int mGlobalMenuResId = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = getContext().getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        // Defaults to false, so the drawer opens on the first setUp after install.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Marks a recreated fragment so setUp does not force the drawer open again.
            mFromSavedInstanceState = true;
        }

        // Views are not built yet, so this only stores the position and notifies mCallbacks, which
        // onAttach has already set, of the initial selection.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
        // The drawer callbacks and showGlobalContextActionBar dereference mActivity, so they need
        // this to have run.
        mActivity = (AbstractDrawerActivity) this.getActivity();
    }

    void setDrawerItems(List<NavigationDrawerItem> drawerItems) {
        mDrawerItems = drawerItems;
    }

    void setGlobalMenuResId(int globalMenuResId) {
        mGlobalMenuResId = globalMenuResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CLog.w(TAG,"onCreateView");
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        CLog.i(TAG, "bar = " + getActionBar());

        // Fallback when setDrawerItems was not called before the view is built: a single Dashboard
        // entry.
        if (mDrawerItems==null){
           mDrawerItems = new ArrayList<NavigationDrawerItem>(){{
                add(new NavigationDrawerItem("Dashboard", 0, null, null, "DashboardFragment"));
               }};
        }
        invalidateAdapter();
        // Re-checks the restored or initial position in the new list.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Builds a new adapter each call; mDrawerListView must already exist, so call only after
     * onCreateView.
     */
    public void invalidateAdapter() {
       mDrawerListView.setAdapter(new NavigationDrawerListAdapter(getActivity(), mDrawerItems));
    }

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		CLog.v(TAG,"setUp");

		// fragmentId must name this drawer's container view in the activity layout; open and close
		// checks are made against it.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),                    /* host Activity */
				mDrawerLayout,                    /* DrawerLayout object */
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				// The toggle can fire after detachment, when getActivity returns null, so the
				// title and menu work is skipped then.
				if (isAdded()) {

					CLog.v(TAG,"onDrawerClosed");

					mActivity.setActionBarTitle(mActivity.getFragmentTitle());
					getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

                mActivity.hideSoftKeyboard();

				if (isAdded()) {

					CLog.v(TAG,"onDrawerOpened");

					// Once stored, the flag is never reset here, so the drawer is never forced
					// open again.
					if (!mUserLearnedDrawer) {
						// The user manually opened the drawer; store this flag to prevent auto-showing
						// the navigation drawer automatically in the future.
						mUserLearnedDrawer = true;
						SharedPreferences sp = getContext().getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
						// apply writes asynchronously; the in-memory flag is set first, so later
						// opens skip this block at once.
						sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
						CLog.v(TAG,"UserLearnedDrawer");
					}

					// An open drawer shows the app title; onDrawerClosed restores the fragment
					// title.
					mActivity.setActionBarTitle(mActivity.getAppTitle());
					getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
			CLog.v(TAG,"force openDrawer");
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

    /**
     * Stores the position even when views are null and does no bounds check against mDrawerItems;
     * order is check, close, then notify.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        CLog.d("Position of selected",""+mCurrentSelectedPosition);
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
    
    /**
     * Case-insensitive, first match wins; only the list check changes, with no close, no callback
     * and no update of mCurrentSelectedPosition. An unknown tag leaves the selection as is.
     */
    public void selectItem(String tag) {
    	for (int i=0; i<mDrawerItems.size(); i++) {
    		if (tag.equalsIgnoreCase(mDrawerItems.get(i).getTag())) {
    			mDrawerListView.setItemChecked(i, true);
    			break;
    		}
    	}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement NavigationDrawerCallbacks; the cast failure is rethrown with a
        // clearer message.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection after detach does not call back into the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the selection and suppress the auto-open.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // If the drawer is open, show global menu items
        if (mDrawerLayout != null && isDrawerOpen()) {
            // mGlobalMenuResId must be set through setGlobalMenuResId before the drawer opens.
            inflater.inflate(mGlobalMenuResId, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (mDrawerLayout != null && isDrawerOpen()) {
            // While the drawer is open the menu ends up empty, including items inflated in
            // onCreateOptionsMenu.
            menu.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forward the click event to the drawer toggle.
        // If it returns true, the event was handled and we don't need to do anything else.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar title while the drawer is open.
     */
    private void showGlobalContextActionBar() {
        mActivity.setActionBarTitle(mActivity.getAppTitle());
    }

    private ActionBar getActionBar() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }
    
    public void hideActionBar() {
        if (Build.VERSION.SDK_INT < 16) {
        }
        getActionBar().hide();
    }
    
    public void showActionBar() {
        if (Build.VERSION.SDK_INT < 16) {
        }
        getActionBar().show();
    }
    
	/**
	 * Needs setUp to have run; mDrawerLayout is dereferenced without a null check, and the same
	 * holds for unlockDrawer.
	 */
	public void lockDrawer() {

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
    }

    public void unlockDrawer() {

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }
	
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	/** 	
	  * Callbacks interface that all activities using this fragment must implement.
	*/
    public interface NavigationDrawerCallbacks {
        /** Called when an item in the navigation drawer is selected. */
        void onNavigationDrawerItemSelected(int position);
    }
}
