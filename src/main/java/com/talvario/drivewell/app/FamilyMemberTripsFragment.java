/*
 * Lists a family member's trips from the profile's drive links, or shows a notice naming the
 * member when there are none. On profile delivery it binds a FamilyTripAdapter, hides the loading
 * spinner and toggles the notice and list. Tapping a row opens a FamilyMapTripFragment, which gets
 * the row position, that drive link and the same adapter. getConstructor supplies factories that
 * build the fragment from a profile, from arguments, or from the current user's profile.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FamilyTripAdapter;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.MemberProfile;

import java.util.ArrayList;

public class FamilyMemberTripsFragment extends FamilyFragment {
    public static final String TAG = "FamilyMemberTripsFragment";

    public static FamilyMemberTripsFragment newInstance() {
        return new FamilyMemberTripsFragment();
    }

    FamilyTripAdapter mAdapter;
    ProgressBar mLoadingView;
    ListView mTripList;
    ViewGroup mNoDataContainerView;

    public FamilyMemberTripsFragment() {
        mLayoutResId = R.layout.fragment_family_trips;
        mTitleResId = 0; // no title
    }

    @Override
    protected void onMemberProfileRetrieved(MemberProfile p) {
        super.onMemberProfileRetrieved(p);

        // Final so the click listener can read it; its size is read directly below, so the profile
        // must supply a non-null list.
        final ArrayList<DriveLink> driveLinks = p.getDriveLinks();

        mAdapter = new FamilyTripAdapter(mActivity, driveLinks);

        mTripList = (ListView) mFragmentView.findViewById(R.id.tripList);
        mTripList.setAdapter(mAdapter);

        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tripListLoading);
        // The spinner is hidden once data has arrived, whether or not there are trips.
        mLoadingView.setVisibility(View.GONE);

        mNoDataContainerView = (ViewGroup) mFragmentView.findViewById(R.id.frm_no_data_notice_container);
        if (driveLinks.size() == 0) {
            mNoDataContainerView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) mFragmentView.findViewById(R.id.txt_no_data_notice);
            textView.setText(mActivity.getResources().getString(R.string.family_profile_no_trips_prompt, p.username));
            mTripList.setVisibility(View.GONE);
        } else {
            mNoDataContainerView.setVisibility(View.GONE);
            mTripList.setVisibility(View.VISIBLE);
        }

        mTripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes driveLinks directly, which lines up because the
                // adapter was built on the same list; the adapter instance itself is handed over
                // as is.
                mActivity.showFragment("FamilyMapTripFragment",
                        FamilyMapTripFragment.newInstance(position, driveLinks.get(position), mAdapter));
            }
        });
    }

    /**
     * The Bundle variant sets only arguments, and the no-argument variant uses the current user's
     * profile.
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
