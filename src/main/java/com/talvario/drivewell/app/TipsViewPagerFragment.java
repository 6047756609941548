/*
 * Pages through driving tips with a ViewPager and a circle indicator. The pager starts with one
 * placeholder tip, so it is never empty. Each resume asks the score manager to load cached tips
 * and to pull fresh ones, and the results arrive as DrivingTips events in onTipsChanged. That
 * handler logs the tip count, ignores network failures and puts the placeholder in place of an
 * empty list. It then updates the adapter and binds the indicator again.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TipsViewPagerFragmentAdapter;
import com.talvario.drivewell.indicator.CirclePageIndicator;
import com.talvario.drivewell.indicator.PageIndicator;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TipsViewPagerFragment extends DwFragment {

	public static String TAG = "TipsViewPagerFragment";

	/**
	 * Declared here and assigned in onActivityCreated from the activity; onResume relies on that
	 * assignment having run.
	 */
	protected Model mModel;
	
	TipsViewPagerFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;

	public TipsViewPagerFragment() {
	}

	public static TipsViewPagerFragment newInstance() {
		TipsViewPagerFragment fragment = new TipsViewPagerFragment();
		CLog.v(TAG, "TipsViewPagerFragment newInstance");
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.simple_circles;
		mTitleResId = R.string.menu_driving_tips;
		mAnalyticsTitle = getString(R.string.analytics_tips);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        mModel = mActivity.getModel();
		
		// Placeholder shown until tips arrive, so the pager and indicator always have one page.
		DrivingTip defaultTip = new DrivingTip(getString(R.string.body_no_tips), "0");
		mAdapter = new TipsViewPagerFragmentAdapter(mActivity.getSupportFragmentManager(), new
				DrivingTips(Arrays.asList(defaultTip)) );

		mPager = (ViewPager) mActivity.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) mActivity.findViewById(R.id.indicator);
		mIndicator = indicator;
		indicator.setViewPager(mPager);

		// TODO: use Listener class instead of anonymous class
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Logs analytics on every scroll callback, with the page title appended to the
				// action string and the position as the value.
				DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_tips_tipview)+mAdapter.getPageTitle(position), position);
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		indicator.setSnap(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		mModel.getScoreManager().loadDrivingTips();
		mModel.getScoreManager().pullDrivingTips(Delay.OK, null);
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Subscribe
	public void onTipsChanged(DrivingTips tips) {
		CLog.d(TAG, "onTipsChanged " + tips);

		// Cached or successful tips log their count; a failed network result logs -1 and returns,
		// which leaves the current pages as they are.
		if (tips.isCached() || tips.isSuccess) {
			DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_tips_tipsreceived), tips.size());
		} else {
			CLog.v(TAG,"onTipsChanged: ignoring network failure");
			DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_tips_tipsreceived), -1);
			return;
		}

		// An empty or missing list becomes a single placeholder tip, the same content the adapter
		// started with.
		if (tips == null || tips.tips == null || tips.tips.size() == 0) {
			List<DrivingTip> tipArray = new ArrayList<>();
			DrivingTip tip = new DrivingTip(getString(R.string.body_no_tips), "0");
			tipArray.add(tip);
			tips = new DrivingTips(tipArray);
		}

        for (DrivingTip t : tips.tips) {
            DrivingTip.DrivingTipType tipType = t.getTipType();
		    CLog.d(TAG, "type="+tipType);
        }

		mAdapter.UpdateTips(tips);

		// The indicator is bound to the pager again after the adapter's tips change, so it
		// reflects the updated page count.
		CirclePageIndicator indicator = (CirclePageIndicator) mActivity.findViewById(R.id.indicator);
		mIndicator = indicator;
		indicator.setViewPager(mPager);
		indicator.setSnap(true);
	}
}
