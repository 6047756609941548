/*
 * Shows a family member's score trends as a list with one row per score handle, or a notice naming
 * the member when no series results. onMemberProfileRetrieved takes the profile's score history,
 * regroups it through convertToLegacyScoreHistory into one ScoreHistory per handle, toggles the
 * notice and list, and binds a TrendsAdapter. The regrouping pivots per-date scores into
 * per-handle date series and orders them by a string-array resource. getConstructor supplies
 * factories that build the fragment from a profile, from arguments, or from the current user's
 * profile.
 */
package com.talvario.drivewell.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.TrendsAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.types.DateScore;
import com.talvario.drivewell.model.types.ScoreHistory;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Score;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilyMemberTrendsFragment extends FamilyFragment {
    public static final String TAG = "FamilyMemberTrendsFragment";

    public static FamilyMemberTrendsFragment newInstance() {
        return new FamilyMemberTrendsFragment();
    }

    private ListView mTrendsList;
    private TrendsAdapter mAdapter;
    ViewGroup mNoDataContainerView;

    public FamilyMemberTrendsFragment() {
        mLayoutResId = R.layout.fragment_family_trends;
        mTitleResId = 0; // no title
    }

    @Override
    protected void onMemberProfileRetrieved(MemberProfile p) {
        super.onMemberProfileRetrieved(p);

        // convert data
        ArrayList<Score> scoreHistory = p.getScoreHistory();

        mTrendsList = (ListView) mFragmentView.findViewById(R.id.trends_list);
        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);
        // An empty result shows the notice, for example when every score has only null values or
        // no handle in the order array has data.
        ArrayList<ScoreHistory> data = convertToLegacyScoreHistory(scoreHistory);
        if (data == null || data.size() == 0) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) mFragmentView.findViewById(R.id.txt_no_data_notice);
            textView.setText(mActivity.getResources().getString(R.string.family_profile_no_trends_prompt, p.username));
            mTrendsList.setVisibility(View.GONE);
        } else {
            mNoDataContainerView.setVisibility(View.GONE);
            mTrendsList.setVisibility(View.VISIBLE);
        }

        // The adapter is bound even when the data is empty and the list is hidden; false marks the
        // data as not from this device.
        mAdapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, data,
                /*myDevice=*/false);
        mTrendsList.setAdapter(mAdapter);
    }

    /**
     * Pivots date-keyed scores into per-handle series. Take day A with {X: 80, Y: null} and day B
     * with {X: 85, Y: 70}: X gets [A:80, B:85] and Y gets [B:70]. Within a series, entries keep
     * the order of the input scores.
     */
    ArrayList<ScoreHistory> convertToLegacyScoreHistory(ArrayList<Score> scoreHistory) {
        ArrayList<ScoreHistory> result = new ArrayList<>();

        // extract data for each handle
        HashMap<ScoreHistory.Handle, ArrayList<DateScore>> data = new HashMap<>();
        Resources resources = mActivity.getResources();
        // Each entry must exactly match a ScoreHistory.Handle constant name, because valueOf
        // throws IllegalArgumentException otherwise; handles missing from this array are left out
        // of the result.
        String handleOrder[] = resources.getStringArray(R.array.family_trends_handle_order);

        for (Score score : scoreHistory) {
            HashMap<ScoreHistory.Handle, Float> dataMap = score.getDataMap();

            // for each handle collect the data
            for (ScoreHistory.Handle h : dataMap.keySet()) {
                // Null values are skipped, so a handle gets a series only if at least one score
                // has a value for it.
                if (dataMap.get(h) != null) {
                    ArrayList<DateScore> list = data.get(h);
                    // The list for a handle is created on its first value.
                    if (list == null) {
                        list = new ArrayList<>();
                        data.put(h, list);
                    }
                    DateScore dateScore = new DateScore();
                    dateScore.date = score.date;
                    dateScore.score = dataMap.get(h);
                    list.add(dateScore);
                }
            }
        }

        // repack data according to the order of items
        for (String order: handleOrder) {
            ScoreHistory.Handle h = ScoreHistory.Handle.valueOf(order);
            // A handle in the order array with no collected values adds nothing. A handle listed
            // twice adds two ScoreHistory entries that share one list.
            if (data.containsKey(h)) {
                ScoreHistory s = new ScoreHistory();
                s.data = data.get(h);
                s.handle = h;
                result.add(s);
            }
        }

        return result;
    }

    /**
     * The same factory pattern as the streaks fragment: the Bundle variant sets only arguments,
     * and the no-argument variant uses the current user's profile.
     */
    public static FamilyFragment.Constructor getConstructor() {
        return new FamilyFragment.Constructor() {
            @Override
            public final DwFragment create(MemberProfile p) {
                return newInstance().setProfile(p);
            }

            @Override
            public final DwFragment create(Bundle args) {
                DwFragment fragment = newInstance();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public final DwFragment create() {
                return newInstance().setProfile(GroupManager.get().me());
            }
        };
    }
}
