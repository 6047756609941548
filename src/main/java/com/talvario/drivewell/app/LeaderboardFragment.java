/*
 * Shows one leaderboard category: a top-users list in an ExpandableListView plus a white-text row
 * for the current user. The category arrives as a Serializable argument and is read in
 * onActivityCreated, which fills the user row. onResume puts the category title in the action bar.
 * The options menu offers share and invite friends, each shown according to app settings, and
 * opens the matching action when chosen.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardAdapter;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.service.CLog;

public class LeaderboardFragment extends DwFragment {
    public static final String TAG = "LeaderboardFragment";
    private LeaderboardAdapter mLeaderboardAdapter;
    private ExpandableListView mLeaderboardView;
    private TextView mLeaderboardItemRank;
    private TextView mLeaderboardItemName;
    private TextView mLeaderboardItemScore;
    private TextView mLeaderboardItemDescription;
    private TextView mLeaderboardItemMiles;
    /**
     * Set in onActivityCreated; onResume reads it for the title.
     */
    private Leaderboard.Category category;
    private boolean mIsAddFriendsEnabled;

    public LeaderboardFragment() {
    }

    public static LeaderboardFragment newInstance() {
        LeaderboardFragment fragment = new LeaderboardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_leaderboard;
        mTitleResId = R.string.menu_sub_leaderboard;
        mAnalyticsTitle = getString(R.string.analytics_leaderboard);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment needs an arguments Bundle with a Leaderboard.Category under the key
        // "leaderboard". newInstance does not set one, so the caller must.
        category = (Leaderboard.Category) getArguments().getSerializable("leaderboard");
        mIsAddFriendsEnabled = getResources().getBoolean(R.bool.enableAddFriends);
        CLog.v(TAG, "isAddFriendsEnabled" + mIsAddFriendsEnabled);

        mLeaderboardView = (ExpandableListView) mFragmentView.findViewById(R.id.leaderboard);

        boolean showUserExpansion = true;
        // A null hideUserExpansion means expansion stays on.
        if (category.hideUserExpansion != null) {
            showUserExpansion = !category.hideUserExpansion.booleanValue();
        }
        mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardView, category.topUsers, showUserExpansion);
        mLeaderboardView.setAdapter(mLeaderboardAdapter);

        mLeaderboardItemRank = (TextView) mFragmentView.findViewById(R.id.leaderboardItemRank);
        mLeaderboardItemName = (TextView) mFragmentView.findViewById(R.id.leaderboardItemName);
        mLeaderboardItemScore = (TextView) mFragmentView.findViewById(R.id.leaderboardItemScore);
        mLeaderboardItemDescription = (TextView) mFragmentView.findViewById(R.id.leaderboardItemDescription);
        mLeaderboardItemMiles = (TextView) mFragmentView.findViewById(R.id.leaderboardItemMiles);

        int white = R.color.app_white;
        mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, white));
        mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, white));
        mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, white));
        mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, white));
        mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, white));

        Leaderboard.UserRank userRank = category.userRank;

        // A null rank shows the no-rank text. A null score shows the same text.
        if (userRank.rank != null) {
            mLeaderboardItemRank.setText("" + userRank.rank);
        } else {
            mLeaderboardItemRank.setText(R.string.leaderboard_no_rank);
        }

        mLeaderboardItemName.setText(userRank.name);

        if (userRank.score != null) {
            mLeaderboardItemScore.setText("" + userRank.score);
        } else {
            mLeaderboardItemScore.setText(R.string.leaderboard_no_rank);
        }

        if (userRank.description != null) {
            mLeaderboardItemDescription.setText(userRank.description);
        }

        // When this flag is true distances are shown in miles; otherwise kilometres are shown.
        boolean isPreferredMetric = mActivity.isMilesPreferred();

        if(userRank.distance != null) {
            int roundedDistance;
            if ((userRank.distance > 0)) {
                if (isPreferredMetric) {
                    // kilometers to miles
                    roundedDistance = Math.round(userRank.distance * 0.621371F);
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), roundedDistance));
                } else {
                    // Kilometres are floored to a multiple of ten, so 157 becomes 150 and 9
                    // becomes 0.
                    roundedDistance = ((int) Math.floor(userRank.distance / 10)) * 10;
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), roundedDistance));
                }
            } else {
                // A zero or negative distance shows the fixed low-distance text instead of a
                // number.
                if (isPreferredMetric) {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
                } else {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
                }
            }
            mLeaderboardItemMiles.setVisibility(View.VISIBLE);
        }else{
            // A null distance hides the distance line entirely.
            mLeaderboardItemMiles.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title always reflects the current category.
        mActivity.setActionBarTitle(category.title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite_friends, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //should we display invite friends option?
        if (!mIsAddFriendsEnabled) {
            MenuItem inviteFriendsItem = menu.findItem(R.id.menu_invite_friends);
            if(inviteFriendsItem != null){
                inviteFriendsItem.setVisible(false);
            }
        }
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            // Share visibility and its marketing title both follow isShareEnabled.
            shareItem.setVisible(mActivity.isShareEnabled());
            if (mActivity.isShareEnabled()) {
                shareItem.setTitle(mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_leaderboard_share));
            mActivity.share(mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text, mMarketing.resolve("SHARE_URL").text, mMarketing.resolve("SHARE_TEXT_LEADERBOARD").text);
        }else if(id == R.id.menu_invite_friends){
            // Invite friends is consumed here, while share falls through to super after starting
            // the share.
            mActivity.showFragment("AddFriendFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
