/*
 * Shows a family member's streaks in a vertical list, or a notice naming the member when no streak
 * has a best run with trips. When the member's profile arrives, onMemberProfileRetrieved converts
 * the profile's streaks to the legacy Streak list, picks which of the two views is visible, and
 * binds a StreaksRecyclerAdapter either way. getConstructor hands out factories that build the
 * fragment from a given profile, from arguments, or from the current user's own profile.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.StreaksRecyclerAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.types.Streak;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.UserStreaks;

import java.util.ArrayList;
import java.util.List;

public class FamilyMemberStreaksFragment extends FamilyFragment {
    public static final String TAG = "FamilyMemberStreaksFragment";

    public static FamilyMemberStreaksFragment newInstance() {
        return new FamilyMemberStreaksFragment();
    }

    /**
     * Container of the no-data notice; it is looked up again on each profile delivery.
     */
    ViewGroup mNoDataContainerView;

    public FamilyMemberStreaksFragment() {
        mLayoutResId = R.layout.fragment_family_streaks;
        mTitleResId = 0; // no title
    }

    @Override
    protected void onMemberProfileRetrieved(MemberProfile p) {
        super.onMemberProfileRetrieved(p);

        RecyclerView recyclerView = (RecyclerView) mFragmentView.findViewById(R.id.streaks_list);
        List<Streak> streaks;
        StreaksRecyclerAdapter adapter;
        UserStreaks userStreaks = p.getStreaks();
        // A missing streaks object or inner list falls back to an empty list, and the conversion
        // is not called.
        if (userStreaks == null || userStreaks.streaks == null) {
            streaks = new ArrayList<>();
        } else {
            streaks = userStreaks.streaks.toLegacyStreakList();
        }

        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);
        // there is data only if at least one streak has a best run with trips
        boolean hasData = false;
        // Streaks that exist but all lack a best run, or have a best run with zero trips, still
        // count as no data: two streaks with best null and best.tripCount 0 show the notice, while
        // one streak with tripCount 3 shows the list.
        if (streaks != null && streaks.size() > 0) {
            for (Streak streak : streaks) {
                if (streak.best != null && streak.best.tripCount > 0) {
                    hasData = true;
                    break;
                }
            }
        }
        if (!hasData) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) mFragmentView.findViewById(R.id.txt_no_data_notice);
            // The prompt resource is formatted with the member's username.
            textView.setText(mActivity.getResources().getString(R.string.family_profile_no_streaks_prompt, p.username));
            recyclerView.setVisibility(View.GONE);
        } else {
            mNoDataContainerView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The adapter is bound even when the list is hidden; false marks the data as not from this
        // device, and distances follow the activity's miles preference.
        adapter = new StreaksRecyclerAdapter(streaks, mActivity,
                /*isMyDevice=*/false, mActivity.isMilesPreferred());
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each factory method returns a new fragment; the Bundle variant only attaches the arguments
     * and sets no profile, while the no-argument variant uses GroupManager's profile for the
     * current user.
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
