/*
 * Shows leaderboard categories in a horizontal list on a dashboard card; tapping the overlay view
 * opens the full leaderboard screen. Each resume asks the leaderboard manager to load and pull.
 * The Leaderboard events that come back over the bus rebuild the list with a new layout manager
 * and adapter.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardRecyclerAdapter;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class LeaderboardCardManager extends DashboardCardManager {

	public static String TAG = "LeaderboardCardManager";


	public LeaderboardCardManager() {
		super(R.layout.leaderboards_layout);
	}

	@Override
	public void onDashboardResumed(){
		// super runs first so the card is registered on the bus and mDelay is current before the
		// requests are made.
		super.onDashboardResumed();
		mModel.getLeaderboardManager().loadLeaderboard();
		mModel.getLeaderboardManager().pullLeaderboard(mDelay, null);
	}

	@Override
	public View createView() {
		super.createView();
		// The listener goes on the transparent_overlay view, not on mCardView, so taps are handled
		// by the overlay.
		mCardView.findViewById(R.id.transparent_overlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showFragment("VariableLeaderboardFragment");
				DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Leaderboard-Tile", 0);
			}
		});

		TextView leaderboard_title = (TextView)mCardView.findViewById(R.id.leaderboard_title);
		leaderboard_title.setTypeface(leaderboard_title.getTypeface(), Typeface.BOLD);

		return mCardView;
	}

	@Subscribe
	public void onLeaderboardLoaded(Leaderboard leaderboard) {
		// && binds tighter than ||, so the event is skipped when it is neither cached nor
		// successful, or when it has no categories. For example, a cached response that failed but
		// has categories is still shown.
		if (!leaderboard.isCached() && !leaderboard.isSuccess || leaderboard.categories == null){
			CLog.v(TAG, "onLeaderboardLoaded failure");
			return;
		}
		RecyclerView recyclerView = (RecyclerView)mCardView.findViewById(R.id.dash_leaderboard_list);

		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(mLayoutManager);

		// specify an adapter
		LeaderboardRecyclerAdapter mAdapter = new LeaderboardRecyclerAdapter(leaderboard.categories, mActivity.getApplicationContext());
		recyclerView.setAdapter(mAdapter);
	}


}
