/*
 * Shows up to four badge images on a dashboard card that opens the profile screen when tapped.
 * Each resume asks the score manager for badges. The BadgesResponse events that come back over the
 * bus are handled in onBadgeResponse, which sorts a copy of the list, fills the four slots through
 * the activity and switches a hint shown when no badge has progress. The card view must exist
 * before any response arrives, because the handler reads mCardView directly.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class AchievementsCardManager extends DashboardCardManager {

	public static String TAG = "AchievementsCardManager";

	public AchievementsCardManager() {
		super(R.layout.achievements_layout);
	}

	@Override
	public void onDashboardResumed(){
		super.onDashboardResumed();
		// super runs first so this card is registered on the bus and mDelay holds the dashboard's
		// current delay before the score manager is asked to load and pull.
		mModel.getScoreManager().loadBadges();
		mModel.getScoreManager().pullBadges(mDelay, null);
	}

	@Override
	public View createView() {
		super.createView();
		mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showFragment("ProfileFragment");

				DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Achievements-Tile", 0);
			}
		});

		TextView leaderboard_title = (TextView) mCardView.findViewById(R.id.leaderboard_title);
		leaderboard_title.setTypeface(leaderboard_title.getTypeface(), Typeface.BOLD);

		return mCardView;
	}

	@Subscribe
	public void onBadgeResponse(BadgesResponse badgesResponse) {
		// A response is used when it either succeeded or is cached; a failed response that is not
		// cached leaves the images as they were.
		if (!badgesResponse.isSuccess && !badgesResponse.isCached())
			return;

		ImageView image1 = (ImageView) mCardView.findViewById(R.id.badge1);
		ImageView image2 = (ImageView) mCardView.findViewById(R.id.badge2);
		ImageView image3 = (ImageView) mCardView.findViewById(R.id.badge3);
		ImageView image4 = (ImageView) mCardView.findViewById(R.id.badge4);

		// Sorting this new list leaves the order of badgesResponse.badges unchanged.
		ArrayList<Badge> newBadges = new ArrayList<Badge>(badgesResponse.badges.size());
		for (Badge badge : badgesResponse.badges) {
			newBadges.add(new Badge(badge));
		}
		// Sorting by Badge's natural order and then reversing puts the badge that compares
		// greatest first, so it fills badge1.
		Collections.sort(newBadges);
		Collections.reverse(newBadges);
		mActivity.fillBadge(0, newBadges, image1);
        mActivity.fillBadge(1, newBadges, image2);
        mActivity.fillBadge(2, newBadges, image3);
        mActivity.fillBadge(3, newBadges, image4);

		// the "no content" hint is shown only when no badge has any progress
		boolean hasProgress = false;
		// With an empty list hasProgress stays false and the hint is shown.
		if(newBadges.size() > 0) {
			for (Badge badge : newBadges) {
				if (badge.progress > 0) {
					hasProgress = true;
					break;
				}
			}
		}

		mActivity.findViewById(R.id.badgesNoContent).setVisibility(hasProgress ? View.GONE : View.VISIBLE);

	}

}
