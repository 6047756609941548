/*
 * Hosts the app's main tabbed screen. It is a ViewPager of child fragments that the activity
 * supplies by name, linked to a TabLayout whose tabs show only icons. setupViewPager must run
 * after the pager view is found, because the adapter's constructor attaches its page-change
 * listener to the viewPager field. That listener tracks selectedTab, swaps the plain and selected
 * icons, sets the action bar title, logs analytics and posts LeaveTripsEvent. A tab request made
 * while the fragment is hidden is parked in selectTabOnResume and applied in onResume. Back
 * presses return to the first tab before they are passed on.
 */
package com.talvario.drivewell.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends DwFragment {

	public static final String TAG = "TabFragment";

	/**
	 * Index of the leaderboard tab when it is added: Dashboard is 0, trips 1, leaderboard 2.
	 */
	static final int REWARDS_TAB_POSITION = 2;
	static final String TAB_INDEX_TO_SHOW = "TAB_INDEX_TO_SHOW";
	private ViewPager viewPager;
	protected TabLayout tabLayout;
	protected ViewPagerAdapter adapter;
	private int selectedTab = 0;
	/**
	 * -1 means no pending selection; any value of 0 or more is a tab index that onResume will
	 * apply.
	 */
	private int selectTabOnResume = -1;
	/**
	 * Icon resources indexed by tab position, so entry i must match the page added i-th in
	 * setupViewPager. They are obtained in onCreate and recycled in onDestroy, so they can be read
	 * only between those two calls.
	 */
	protected TypedArray tabIcons;
	protected TypedArray tabIconsSelected;

	public TabFragment() {
	}

	public static TabFragment newInstance() {
		TabFragment fragment = new TabFragment();
		CLog.v(TAG, "newInstance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_tab;
		tabIcons = getResources().obtainTypedArray(R.array.tab_icons);
		tabIconsSelected = getResources().obtainTypedArray(R.array.tab_icons_selected);
	}

	@Override
	public void onDestroy() {
		tabIcons.recycle();
		tabIconsSelected.recycle();
		super.onDestroy();
	}

	@Override
	public void resetTitle() {
		// The title comes from the page title list at the current tab, so the adapter must already
		// exist from onActivityCreated.
		mActivity.setActionBarTitle(adapter.getTitle(selectedTab));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewPager = (ViewPager) mFragmentView.findViewById(R.id.viewpager);
		// Must come after the findViewById above, because the adapter constructor registers its
		// listener on the viewPager field.
		setupViewPager(viewPager);
		tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		mActivity.setActionBarTitle(getString(R.string.app_name));
		Bundle args = getArguments();
		if (args != null) {
			// The index must lie within the tab count, since getTabAt yields null for any other
			// position.
			int idx = args.getInt(TAB_INDEX_TO_SHOW, 0);
			TabLayout.Tab tab = tabLayout.getTabAt(idx);
			tab.select();
		}
	}

	public void selectTab(int idx) {
		// While hidden, the request is stored rather than applied, and a later call overwrites an
		// earlier pending one.
		if (isVisible()) {
			TabLayout.Tab tab = tabLayout.getTabAt(idx);
			tab.select();
			// Assigned after select(), so a page-change callback that the selection sets off still
			// reads the previous tab in selectedTab.
			selectedTab = idx;
		} else {
			selectTabOnResume = idx;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if (selectTabOnResume >= 0) {
			TabLayout.Tab tab = tabLayout.getTabAt(selectTabOnResume);
			tab.select();
			selectedTab = selectTabOnResume;
			// Reset to the sentinel so the same selection is not applied again on the next resume.
			selectTabOnResume = -1;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning false lets the caller handle back itself; from any other tab, back returns to
		// the first tab and is consumed.
		if (selectedTab == 0)
			return false;
		selectTab(0);
		return true;
	}

	public void setupViewPager(ViewPager viewPager) {
		adapter = new ViewPagerAdapter(getChildFragmentManager());
		adapter.addFragment(mActivity.getNewFragment("DashboardFragment"), getString(R.string.app_name), getString(R.string.app_name));
		adapter.addFragment(mActivity.getNewFragment(TripListFragment.TAG), getString(R.string.menu_trip_list), getString(R.string.menu_trip_list));

		Resources resources = getResources();
		// The leaderboard tab is optional, and without it Profile and More move down one position;
		// this is why isRewardsShowing also checks this flag.
		if (resources.getBoolean(R.bool.enableLeaderboards)) {
			// if we add or remove this one, remember to change REWARDS_TAB_POSITION if needed
			adapter.addFragment(mActivity.getNewFragment("VariableLeaderboardFragment"), getString(R.string.menu_leaderboard), getString(R.string.menu_leaderboard));
		}
		adapter.addFragment(mActivity.getNewFragment("ProfileFragment"), getString(R.string.menu_profile), getString(R.string.menu_profile));

		adapter.addFragment(mActivity.getNewFragment("MoreFragment"), getString(R.string.menu_more), getString(R.string.menu_more));
		viewPager.setAdapter(adapter);
	}

	public boolean isRewardsShowing() {
		// Example: with leaderboards on, selectedTab 2 is the leaderboard and this returns true;
		// with them off, index 2 is Profile and the flag check makes it false.
		if (selectedTab == REWARDS_TAB_POSITION && getResources().getBoolean(R.bool.enableLeaderboards)) {
			return true;
		}
		return false;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	/**
	 * Posted when the pager leaves the trips tab for another page
	 */
	public class LeaveTripsEvent {
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * addFragment fills the three lists together, so they stay parallel and are indexed by
		 * page position.
		 */
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();
		private final List<String> mTabTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					CLog.v(TAG, "onPageScrolled " + position);
				}

				@Override
				public void onPageSelected(int position) {
					CLog.v(TAG, "onPageSelected " + position);

					// Called before selectedTab changes, so the activity gets both the new
					// position and the tab being left.
					mActivity.onPageSelected(position, selectedTab);

					// Leaving page 1, the trips tab, for any other page posts LeaveTripsEvent;
					// landing on the page already selected posts nothing.
					if (position != selectedTab && selectedTab == 1) {
						BusProvider.getInstance().post(new LeaveTripsEvent());
					}

					// Restores the plain icon on the old tab, then gives the new tab its selected
					// icon. Example: moving from 1 to 3 sets tab 1 to tabIcons[1] and tab 3 to
					// tabIconsSelected[3].
					TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
					tab.setText(getImageSpan(tabIcons.getResourceId(selectedTab, -1)));

					TabLayout.Tab tab2 = tabLayout.getTabAt(position);
					tab2.setText(getImageSpan(tabIconsSelected.getResourceId(position, -1)));

					mActivity.setActionBarTitle(mFragmentTitleList.get(position));
					DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_tab_bar, R.string.analytics_action_tap,
							mFragmentTitleList.get(position), 0);

					// Updated last, because every step above relies on selectedTab still holding
					// the previous page.
					selectedTab = position;
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					CLog.v(TAG, "onPageScrolled " + state);
				}
			});
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title, String tabTitle) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
			mTabTitleList.add(tabTitle);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The current tab gets the selected icon and also notifies the activity, passing the
			// same index twice; every other tab gets its plain icon.
			if (selectedTab == position) {
				mActivity.onPageSelected(position, selectedTab);
				return getImageSpan(tabIconsSelected.getResourceId(position, -1));
			} else
				return getImageSpan(tabIcons.getResourceId(position, -1));
		}

		public CharSequence getTitle(int position) {
			return mFragmentTitleList.get(position);
		}

		// Tab text consisting of a single icon
		public SpannableString getImageSpan(int resId) {
			Drawable image = ContextCompat.getDrawable(mActivity, resId);
			// ImageSpan draws the drawable within its bounds, so the bounds are set to its
			// intrinsic size first.
			image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
			// A one-character string whose single character, range 0 to 1, the span replaces with
			// the icon.
			SpannableString resultString = new SpannableString(" ");
			ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
			resultString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			return resultString;
		}
	}

}
