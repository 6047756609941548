/*
 * Shows one family member's profile: a header with this week's distance, trips and overall score,
 * plus a photo or a name abbreviation, and below it three tabs for trips, trends and streaks. Once
 * onMemberProfileRetrieved delivers the loaded profile, the header is drawn at once and a synch of
 * current score, score history, drives and streaks starts. The tabs are built only when that synch
 * completes. mGlobal ties the synch to the lifecycle: onPause disposes a running synch and marks
 * it interrupted, and onResume restarts it.
 */
package com.talvario.drivewell.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Score;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.net.UnknownHostException;
import java.util.HashSet;

public class FamilyMemberProfileFragment extends FamilyFragment {
    public static final String TAG="FamilyMemberProfileFragment";

	public FamilyMemberProfileFragment() {
		mTitleResId=R.string.family_member_profile_loading_fragment_title;
		mLayoutResId=R.layout.fragment_family_profile;
	}

	public static FamilyMemberProfileFragment newInstance() {
		return new FamilyMemberProfileFragment();
	}

    /**
     * Non-null only while the tab-data synch is running. Disposing it in onPause stops the synch
     * after the page has gone; onResume starts it again.
     */
    Disposable mGlobal =null;
    private boolean mTabSynchInterrupted =false;

	@Override
	public void onResume() {
		super.onResume();

		// The profile may not have arrived yet on the first resume; in that case the title is set
		// later, in onMemberProfileRetrieved.
		if (mMemberProfile!=null) {
		    mActivity.getSupportActionBar().setTitle(mMemberProfile.getUsername());
        }
		// Reruns a synch that onPause cut off, so the tabs still get built.
		if (mTabSynchInterrupted) {
			mTabSynchInterrupted =false;
			synchTabData();
		}
	}

	private void updateProfilePicture() {
        String photoUrl=mMemberProfile.getPhotoUrl();
        TextView txtAbv=(TextView)mFragmentView.findViewById(R.id.txt_profile_abv);

        txtAbv.setText(GroupManager.get().getMemberAbv(mMemberProfile));

        RoundedImageView rimg=(RoundedImageView)mFragmentView.findViewById(R.id.rimg_profile_photo);
        if (photoUrl==null) {
            // no photo: show the name abbreviation on a rounded background instead
            txtAbv.setVisibility(View.VISIBLE);
            rimg.setVisibility(View.GONE);

            GradientDrawable gd=new GradientDrawable();
            gd.setColor(mActivity.getResources().getColor(R.color.family_profile_name_abv_background));
            // The corner radius is half the largest dimension, so a view of that size gets fully
            // round corners: 80 px gives a radius of 40.
            gd.setCornerRadius(mActivity.getResources().getDimensionPixelSize(R.dimen.family_profile_largest_dimen)/2);
            txtAbv.setBackground(gd);
        }
        else {
            // Picasso shows the placeholder until the photo loads into the rounded image view.
            Picasso.with(mActivity)
                    .load(photoUrl)
                    .placeholder(R.drawable.photo_default)
                    .into(rimg);
        }
	}

    @Override
    public void onPause() {
        if (mGlobal !=null) {
            mGlobal.dispose();
            mGlobal =null;
            // Recorded so that onResume starts the synch again.
            mTabSynchInterrupted =true;
            CLog.w(TAG,"Page gone before tab data shown");
        }
        super.onPause();
    }

    @Override
    protected void configureUI(Bundle savedInstanceState) {
		super.configureUI(savedInstanceState);
		mLoadingWidget = mFragmentView.findViewById(R.id.prg_loading);
    }

	@Override
	public boolean onBackPressed() {
		// Pops this fragment off the back stack itself and returns true, reporting the press as
		// handled.
		mActivity.getSupportFragmentManager().popBackStack();
		return true;
	}

	@Override
	protected void onMemberProfileRetrieved(MemberProfile mp) {
		super.onMemberProfileRetrieved(mp);
		mActivity.getSupportActionBar().setTitle(mp.getUsername());
		// The header comes from the profile's current score, so it is drawn before the tab-data
		// synch finishes.
		configureHeader();
		synchTabData();
	}

    ProgressBar mLoadingWidget;
	private void synchTabData() {
		HashSet<MemberProfile.SynchType> synchTypes=new HashSet<>();
		// Four kinds of data are requested together. The observer ignores onNext; only completion
		// or an error matters.
		for (MemberProfile.SynchType st : new MemberProfile.SynchType[]{MemberProfile.SynchType.CURRENT_SCORE, MemberProfile.SynchType.SCORE_HISTORY, MemberProfile.SynchType.DRIVES, MemberProfile.SynchType.STREAKS}) {
			synchTypes.add(st);
		}

		mMemberProfile.synch(synchTypes, new Observer<MemberProfile>() {
			@Override
			public void onSubscribe(Disposable d) {
				mGlobal =d;
			}

			@Override
			public void onNext(MemberProfile memberProfile) {

			}

			@Override
			public void onError(Throwable e) {
				// Acts only while mGlobal is still set. After onPause has disposed and cleared it,
				// a late callback is ignored.
				if (mGlobal !=null) {
                    mGlobal =null;
					onSynchError(e);
				}
			}

			@Override
			public void onComplete() {
				if (mGlobal !=null) {
                    mGlobal =null;
					onTabDataSynched();
				}
			}
		});
	}

	protected void onSynchError(Throwable e) {
		String excuse;
		if (e instanceof UnknownHostException) {
			excuse = mActivity.getResources().getString(R.string.family_error_no_network);
		} else {
			excuse = mActivity.getResources().getString(R.string.family_error_generic_system);
		}
		String message = mActivity.getResources().getString(R.string.family_error_profile_header, excuse);
		// CLog is given the exception itself only when it is an Exception; other Throwables are
		// logged by their text alone.
		if (e instanceof Exception) {
			CLog.e(TAG,"Synch error: "+e.toString(),(Exception)e);
		}
		else {
			CLog.e(TAG,"Synch error: "+e.toString());
		}
		mActivity.toast(TAG,message,Toast.LENGTH_SHORT);
	}

	protected void onTabDataSynched() {
		mLoadingWidget.setVisibility(View.GONE);
		TabLayout tabLayout=(TabLayout)mFragmentView.findViewById(R.id.tbl_family_profile_tabs);
		ViewPager pager=(ViewPager)mFragmentView.findViewById(R.id.vp_family_profile_pages);

        // The order matches tabTitles: trips, trends, streaks. getItem creates each tab's fragment
        // from its constructor with the current profile.
        Constructor[] tabConstructors=new Constructor[]{FamilyMemberTripsFragment.getConstructor(),FamilyMemberTrendsFragment.getConstructor(), FamilyMemberStreaksFragment.getConstructor()};
		// The child fragment manager ties the tab fragments to this fragment.
		FragmentManager fragmentManager=getChildFragmentManager();
		final int[] tabTitles=new int[]{R.string.family_profile_trips_tab,R.string.family_profile_trends_tab,R.string.family_profile_streaks_tab};

		pager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
			@Override
			public Fragment getItem(int position) {
				Constructor constructor = tabConstructors[position];
				Fragment fragment = constructor.create(mMemberProfile);
				return fragment;
			}

			@Override
			public int getCount() {
				return tabTitles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mActivity.getResources().getString(tabTitles[position]);
			}
		});
		tabLayout.setupWithViewPager(pager);
	}

	protected void configureHeader() {
		Score currentScore = mMemberProfile.getCurrentScore();
		Float overall = currentScore.overall;
		Float kmThisWeek = currentScore.km;
		Float tripsThisWeek = currentScore.trips;

		String mileageUnits;
		// Each value shows the unavailable text when its score field is null.
		String milesOrKm = mActivity.getString(R.string.family_profile_data_unavailable);
		String scoreOverall = mActivity.getString(R.string.family_profile_data_unavailable);
		String tripsThisWeekString = mActivity.getString(R.string.family_profile_data_unavailable);
		if (mActivity.isMilesPreferred()) {
			mileageUnits = mActivity.getString(R.string.family_profile_scored_miles);
			if (kmThisWeek != null) {
				// The stored distance is in km. For miles it is divided by 1.60934 and shown with
				// no decimals, so 16.0934 km shows as 10.
				milesOrKm = FrontendUtilities.toStringWithMaxDecimalPlaces(kmThisWeek / 1.60934f, 0);
			}
		} else {
			mileageUnits = mActivity.getString(R.string.family_profile_scored_km);
			if (kmThisWeek != null) {
				milesOrKm = FrontendUtilities.toStringWithMaxDecimalPlaces(kmThisWeek, 0);
			}
		}
		if (overall != null) {
			scoreOverall = FrontendUtilities.roundToString(overall);
		}
		if (tripsThisWeek != null) {
			// intValue truncates, so 3.7 trips shows as 3.
			tripsThisWeekString = String.valueOf(tripsThisWeek.intValue());
		}
		((TextView) mFragmentView.findViewById(R.id.txt_scored_miles)).setText(milesOrKm);
		((TextView) mFragmentView.findViewById(R.id.txt_scored_mile_label)).setText(mileageUnits);

		((TextView) mFragmentView.findViewById(R.id.txt_scored_trips)).setText(tripsThisWeekString);

		((TextView) mFragmentView.findViewById(R.id.txt_overall_score)).setText(scoreOverall);

        updateProfilePicture();
	}
}
