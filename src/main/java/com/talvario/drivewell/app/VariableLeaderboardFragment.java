/*
 * Shows the user's leaderboard categories as a list. When exactly one category arrives, it also
 * fills an expandable list of that category's top users and a header row with the user's own rank,
 * score and distance. onResume registers the inner Subscriber on the event bus and asks the
 * leaderboard manager to load and pull data. The bus then delivers a Leaderboard to
 * onLeaderboardLoaded, which rebuilds the adapters, and onPause unregisters it. Tapping a row, or
 * a seek bar in multi-category mode, passes the category at that position to showLeaderboard,
 * unless a preference listing registration tokens has turned clicks off.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.LeaderboardAdapter;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class VariableLeaderboardFragment extends DwFragment {

	public static final String TAG = "VariableLeaderboardFragment";

	private ListView mVariableLeaderboardListview;
	private ExpandableListView mLeaderboardListview;
	/**
	 * Categories from the latest delivered leaderboard. It is replaced on each event and indexed
	 * by list position in showLeaderboard, so it must stay the same list the row adapter was built
	 * from.
	 */
	private List<Leaderboard.Category> mLeaderboards;
	private LeaderboardAdapter mLeaderboardAdapter;
    public View mHiddenLeaderboardsView;
    private VariableLeaderboardAdapter mAdapter;
	private RelativeLayout mLeaderboardContainer;
	private TextView mLeaderboardItemScore;
	private TextView mLeaderboardItemMiles;
	private TextView mLeaderboardItemName;
	private TextView mLeaderboardItemDescription;
	private TextView mLeaderboardItemRank;
	private Subscriber mSubscriber;
	/**
	 * Cleared in onActivityCreated when the profile's registration token is listed in preferences.
	 * Both the row click listener and the seek bar touch listener check it before opening a
	 * category.
	 */
	private boolean mAllowLeaderboardOnClick = true;

	public static VariableLeaderboardFragment newInstance() {
		return new VariableLeaderboardFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_variable_leaderboard;
		mTitleResId = R.string.menu_leaderboard;
		mAnalyticsTitle = getString(R.string.analytics_leaderboard);
		mSubscriber = new Subscriber();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mVariableLeaderboardListview = (ListView) mFragmentView.findViewById(R.id.leaderboard_list);
		mLeaderboardListview = (ExpandableListView) mFragmentView.findViewById(R.id.leaderboard);
		mLeaderboardContainer = (RelativeLayout) mFragmentView.findViewById(R.id.leaderboard_fragment_container);
        mHiddenLeaderboardsView = mFragmentView.findViewById(R.id.leaderboards_hidden);
		mLeaderboards = new ArrayList<Leaderboard.Category>();

		// Any failure while reading the profile or preferences is logged and swallowed, which
		// leaves clicks allowed.
		try {
			// Hide leaderboard details for registration tokens listed in preferences
			if (mActivity.mProfile != null) {
				String regToken = mActivity.mProfile.regToken;
				if (Sp.get().contains("disable_leaderboard_csv")) {
					// The preference holds comma-separated tokens, e.g. "A1,B2"; a profile token
					// of "B2" matches the second entry and turns clicks off.
					String[] cars = Sp.get().getString("disable_leaderboard_csv", "").split(",");
					for (String car : cars) {
						if (car.equals(regToken)) {
							CLog.i(TAG, "Disallowing leaderboard details");
							mAllowLeaderboardOnClick = false;
						}
					}
				}
			}
		} catch (Exception e) {
			CLog.e(TAG, "Leaderboard Hack", e);
		}
	}

	/**
	 * Position i must be a valid index into mLeaderboards. The category is handed over serialized
	 * under the "leaderboard" key for the LeaderboardFragment screen.
	 */
	public void showLeaderboard(int i) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("leaderboard", mLeaderboards.get(i));
		mActivity.showFragment("LeaderboardFragment", bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before the two calls below lets an event posted during them reach the
		// subscriber; unregistering in onPause stops updates to a paused fragment.
		BusProvider.getInstance().register(mSubscriber);
		mModel.getLeaderboardManager().loadLeaderboard();
		mModel.getLeaderboardManager().pullLeaderboard(Delay.OK, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(mSubscriber);
	}

	public boolean canDisplayLeaderboards() {
		CLog.v(TAG, "canDisplayLeaderboards");
        return true;
	}

    public void handleLeaderboardsHidden() {
    }

	/**
	 * Caches a row's child views in the row's tag so that a recycled row skips the findViewById
	 * lookups.
	 */
	private static class LeaderboardHolder {
		ImageView leaderboardIcon;
		TextView leaderboardName;
		TextView userRanking;
		SeekBar seekBar;
		RelativeLayout variableLeaderboardItem;
	}

	class Subscriber {
		@Subscribe
		public void onLeaderboardLoaded(Leaderboard lb) {
			if (!lb.isSuccess && !lb.isCached())
				return;
			boolean isMultiLeaderboard;
			// When this reports false, all three leaderboard views are hidden and the
			// hidden-notice view is shown instead.
			if (!canDisplayLeaderboards()) {
                mVariableLeaderboardListview.setVisibility(View.GONE);
				mLeaderboardListview.setVisibility(View.GONE);
				mLeaderboardContainer.setVisibility(View.GONE);
                mHiddenLeaderboardsView.setVisibility(View.VISIBLE);
                handleLeaderboardsHidden();
				return;
            }
            mHiddenLeaderboardsView.setVisibility(View.GONE);
            mVariableLeaderboardListview.setVisibility(View.VISIBLE);
            mLeaderboardListview.setVisibility(View.VISIBLE);
            mLeaderboardContainer.setVisibility(View.VISIBLE);

			// A null category list is treated as empty, which takes the multi-category branch
			// below: the header is hidden and the row list is empty.
			mLeaderboards = lb.categories != null ? lb.categories : new ArrayList<Leaderboard.Category>();
			// Exactly one category: rows get no click listener, and the header and expandable
			// top-user list both show that category.
			if (mLeaderboards != null && mLeaderboards.size() == 1) {
				isMultiLeaderboard = false;
				mVariableLeaderboardListview.setOnItemClickListener(null);
				mLeaderboardContainer.setVisibility(View.VISIBLE);

				Leaderboard.Category category = mLeaderboards.get(0);
				// The adapter's last argument is false when the category title contains "Team vs
				// Team".
				boolean isNotRidesZone = !category.title.contains("Team vs Team");
				mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardListview, category.topUsers, isNotRidesZone);
				mLeaderboardListview.setAdapter(mLeaderboardAdapter);

				mLeaderboardItemRank = (TextView) mFragmentView.findViewById(R.id.leaderboardItemRank);
				mLeaderboardItemName = (TextView) mFragmentView.findViewById(R.id.leaderboardItemName);
				mLeaderboardItemScore = (TextView) mFragmentView.findViewById(R.id.leaderboardItemScore);
				mLeaderboardItemDescription = (TextView) mFragmentView.findViewById(R.id.leaderboardItemDescription);
				mLeaderboardItemMiles = (TextView) mFragmentView.findViewById(R.id.leaderboardItemMiles);

                mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));

				Leaderboard.UserRank userRank = category.userRank;
				// Without a user rank the whole header is hidden. Otherwise a missing rank or
				// score shows the no-rank string, so the text never reads "null".
				if (userRank == null) {
					mLeaderboardContainer.setVisibility(View.GONE);
				} else {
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

				// A null description leaves the text already in the view.
				if (userRank.description != null) {
					mLeaderboardItemDescription.setText(userRank.description);
				}

                boolean isMilesPreferred = mActivity.isMilesPreferred();
				// A null distance hides the distance line, and zero or less shows the low-distance
				// string for the preferred unit.
				if (userRank.distance != null) {
					if (userRank.distance > 0) {
						if (isMilesPreferred) {
							// Distance is converted from kilometres to miles and rounded, e.g. 100
							// gives 62.
							int miles = Math.round(userRank.distance * 0.621371f);
							mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), miles));
						} else {
							// For example, 137 shows as 130 kilometres.
							int kilometer = (int) (Math.floor(userRank.distance / 10) * 10);	// rounding down distance to a multiple of 10
							mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), kilometer));
						}
					} else {
						if (isMilesPreferred) {
							mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
						} else {
							mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
						}
					}
					mLeaderboardItemMiles.setVisibility(View.VISIBLE);
				} else {
					mLeaderboardItemMiles.setVisibility(View.GONE);
				}
				}

			} else {
				// Zero or several categories: the header is hidden and each row opens its own
				// category.
				mLeaderboardContainer.setVisibility(View.GONE);

				isMultiLeaderboard = true;
				mVariableLeaderboardListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (mAllowLeaderboardOnClick)
							showLeaderboard(position);
					}
				});
			}

			if (mLeaderboards != null) {
				// Rows are rebuilt in both cases. isMultiLeaderboard decides whether rows keep
				// their background and whether a tap on a seek bar opens a category.
				mAdapter = new VariableLeaderboardAdapter(mActivity, R.layout.variable_leaderboard_item, mLeaderboards, isMultiLeaderboard);
				mVariableLeaderboardListview.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * Renders one row per category: its title in bold, the user's ranking text, and a seek bar
	 * showing how high the user ranks.
	 */
	private class VariableLeaderboardAdapter extends ArrayAdapter<Leaderboard.Category> {

		private Context context;
		private List<Leaderboard.Category> leaderboards;
		private boolean isMultiLeaderboard;

		public VariableLeaderboardAdapter(Context mContext, int textViewResourceId, List<Leaderboard.Category> objects, boolean isMultiLeaderboard) {
			super(mContext, textViewResourceId, objects);
			this.context = mContext;
			this.leaderboards = objects;
			this.isMultiLeaderboard = isMultiLeaderboard;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Leaderboard.Category category = leaderboards.get(position);

			// A recycled row already carries its holder in its tag. A new row is inflated and gets
			// a holder filled from its child views.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.variable_leaderboard_item, parent, false);
			}

			LeaderboardHolder holder;
			if (convertView != null && convertView.getTag() != null) {
				holder = (LeaderboardHolder) convertView.getTag();
			} else {
				holder = new LeaderboardHolder();
				holder.leaderboardIcon = (ImageView) convertView.findViewById(R.id.leaderboard_icon);
				holder.leaderboardName = (TextView) convertView.findViewById(R.id.leaderboard_name);
				holder.userRanking = (TextView) convertView.findViewById(R.id.user_ranking);
				holder.seekBar = (SeekBar) convertView.findViewById(R.id.leaderboard_progress);
				holder.variableLeaderboardItem = (RelativeLayout) convertView.findViewById(R.id.variable_leaderboard_item);
                convertView.setTag(holder);
			}

			if (!isMultiLeaderboard) {
				holder.variableLeaderboardItem.setBackgroundResource(0);
			}

			holder.leaderboardName.setText(category.title);
			holder.leaderboardName.setTypeface(holder.leaderboardName.getTypeface(), Typeface.BOLD);

			// A rank of null or 0 counts as unranked, which shows the not-ranked text and an empty
			// seek bar.
			if (category.userRank != null && category.userRank.rank != null && category.userRank.rank != 0) {
				int totalUsers;
				// A missing count falls back to 1 as the divisor below.
				if (category.count != null) {
					totalUsers = category.count;
				} else {
					totalUsers = 1;
				}
				int userRank = (int) category.userRank.rank;

				// The total is shown only when displayCount is true; null counts as false.
				if (category.displayCount != null && category.displayCount) {
					holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking), userRank, totalUsers));
				} else {
					holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking_no_total), userRank));
				}

				// Progress is the share of users ranked below, as a percentage, and rank 1 is
				// pinned to 100. E.g. rank 10 of 50 gives (50-10)/50*100 = 80.
				int value = userRank == 1 ? 100 : (int) Math.round(((float) (totalUsers - userRank) / (float) totalUsers) * 100.0f);
				holder.seekBar.setProgress(value);
			} else {
				holder.userRanking.setText(getString(R.string.leaderboard_not_ranked));
				holder.seekBar.setProgress(0);
			}

			// Each bind attaches a new listener that captures this row's position, replacing the
			// one from the row's previous use.
			holder.seekBar.setOnTouchListener(getTouchListener(position, isMultiLeaderboard));
			return convertView;
		}

		public View.OnTouchListener getTouchListener(final int position, final boolean isMultiLeaderboard) {
			return new View.OnTouchListener() {

				private float startX;
				private float startY;
				// Largest movement in pixels, on either axis, between down and up that still
				// counts as a tap.
				private int CLICK_ACTION_THRESHHOLD = 200;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startX = event.getX();
							startY = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							float endX = event.getX();
							float endY = event.getY();
							// In single-category mode a tap does nothing.
							if (isMultiLeaderboard) {
								if (isAClick(startX, endX, startY, endY)) {
									if(mAllowLeaderboardOnClick)
										showLeaderboard(position);
								}
							}
							break;
						default:
							break;
					}
					// Returning true consumes every touch, so the seek bar can't be dragged and
					// only displays the value.
					return true;
				}

				// E.g. a move of 150 horizontally and 40 vertically is a tap; a move of 250
				// horizontally is not.
				private boolean isAClick(float startX, float endX, float startY, float endY) {
					float differenceX = Math.abs(startX - endX);
					float differenceY = Math.abs(startY - endY);
					if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
						return false;
					}

					return true;
				}
			};
		}
	}
}
