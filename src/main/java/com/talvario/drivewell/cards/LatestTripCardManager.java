/*
 * Shows the most recent trip on a dashboard card. Each resume asks the trip manager to load the
 * latest trip and pull the trip list. The resulting ProcessedTripSummary events over the bus
 * switch between a filled trip container and an empty one. A filled card opens TripDetailActivity
 * for the trip it shows when tapped.
 */
package com.talvario.drivewell.cards;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.squareup.otto.Subscribe;

public class LatestTripCardManager extends DashboardCardManager {

	public static String TAG = "LatestTripCardManager";

	public LatestTripCardManager() {
		super(R.layout.last_trip_layout);
	}

	@Override
	public View createView() {
		super.createView();
		TextView leaderboard_title = (TextView) mCardView.findViewById(R.id.latest_trip_title);
		leaderboard_title.setTypeface(leaderboard_title.getTypeface(), Typeface.BOLD);

		return mCardView;
	}

	@Override
	public void onDashboardResumed() {
		super.onDashboardResumed();

		mModel.getTripManager().loadMostRecentTrip();
		mModel.getTripManager().pullTripList(mDelay, null);
	}

	@Subscribe
	public void onMostRecentDriveChanged(final ProcessedTripSummary drive) {
		LinearLayout container = (LinearLayout) mCardView.findViewById(R.id.trip_container);
		RelativeLayout emptyContainer = (RelativeLayout) mCardView.findViewById(R.id.empty_trip_container);
		// A null summary or one without a driveId is treated as no trip.
		if(drive != null && drive.driveId != null) {
			container.setVisibility(View.VISIBLE);
			emptyContainer.setVisibility(View.GONE);
			mActivity.getTripAdapter().fillView(drive, mCardView, null, false, true);
			// The listener is replaced on every event and captures this drive, so a tap opens the
			// latest trip delivered.
			mCardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Latest-Trip-Tile", 0);

					// The summary travels as an Intent extra, which requires ProcessedTripSummary
					// to be Parcelable or Serializable.
					mActivity.startActivity(new Intent(mActivity, TripDetailActivity.class)
							.putExtra("processedTripSummary", drive));
				}
			});
		} else {
			container.setVisibility(View.GONE);
			emptyContainer.setVisibility(View.VISIBLE);
			// Removing the listener makes taps on the empty card do nothing.
			mCardView.setOnClickListener(null);
		}
	}
}
