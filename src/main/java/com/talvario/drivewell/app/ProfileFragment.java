/*
 * Shows the signed-in user's profile (name, photo, group and account id) above a grid of badges,
 * and keeps both current while the fragment is visible. onActivityCreated calls configureUI, which
 * binds the views that processProfileChanges and onBadgesChanged later write to. onResume
 * registers a bus subscriber, asks the account manager to load the profile and, when badges are
 * enabled, pulls badges while showing cached ones first. Profile events reach
 * processProfileChanges through the subscriber. onPause unregisters the same subscriber instance.
 */
package com.talvario.drivewell.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.HeaderGridView;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends DwFragment {

    public static final String TAG = "ProfileFragment";
    /**
     * Kept in a field so that onPause unregisters the same instance that onResume registered.
     */
    BaseSubscriber mBaseSubscriber =new BaseSubscriber();

    public static ProfileFragment newInstance() {
        ProfileFragment fragment=new ProfileFragment();
        return fragment;
    }

    public View mBadgesLayout;
    protected View mHeader;
    protected HeaderGridView mBadgesGrid;
    protected RoundedImageView mProfilePic;
    protected TextView mProfileUsername;
    protected TextView mProfileDescription;
    protected BadgeAdapter mAdapter;

    /**
     * Read from a boolean resource in onCreate; when false, processProfileChanges hides the photo
     * view and loads no image.
     */
    protected boolean mIsPhotoEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_profile;
        mTitleResId = R.string.menu_profile;
        mAnalyticsTitle=getString(R.string.analytics_profile);
        mIsPhotoEnabled = getResources().getBoolean(R.bool.isProfilePictureEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the profile load starts, so a Profile event caused by that load can be
        // delivered to processProfileChanges.
        BusProvider.getInstance().register(mBaseSubscriber);
        mModel.getAccountManager().loadProfile();

        // getting the badges again on resume picks up badge updates
        if (getResources().getBoolean(R.bool.enableBadges)) {
            mModel.getScoreManager().pullBadges(Delay.OK, new QueuedNetworkCallback<BadgesResponse>() {
                // Shared by the queue callbacks and the network result; set only once a cached
                // response has been posted to onBadgesChanged.
                boolean loadedFromCache=false;
                @Override
                public void enqueued() {
                    // immediately load from the cache while we wait for pullBadges to complete
                    loadFromCache();
                }

                @Override
                public void skipped() {
                    // immediately load from the cache while we wait for pullBadges to complete
                    loadFromCache();
                }

                @Override
                public void post(BadgesResponse response) {
                    // Example: enqueued triggers the cache load, whose callback sets
                    // loadedFromCache to true; if the network pull then fails, the response is
                    // neither successful nor cached and is dropped, so the cached grid stays and
                    // no error dialog appears. If the cache has not posted yet, the failure
                    // reaches onBadgesChanged and the error dialog is shown.
                    if(response.isSuccess || response.isCached()) {
                        onBadgesChanged(response);
                    } else { // the network call to pullBadges failed
                        if (!loadedFromCache){  // only report the failure if nothing was loaded from the cache
                            onBadgesChanged(response);
                        }
                    }
                }

                @Override
                public void deauthorized(BadgesResponse response) {
                    // no action needed
                }

                private void loadFromCache() {
                    // Skips the cache read once a cached response has been delivered.
                    if (!loadedFromCache) {
                        mModel.getScoreManager().loadBadges(new Callback<BadgesResponse>() {
                            @Override
                            public void post(BadgesResponse response) {
                                loadedFromCache = true;
                                onBadgesChanged(response);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(mBaseSubscriber);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    protected void configureUI() {
        // Views come from mFragmentView; tapping the header opens EditProfileFragment.
        mHeader = mFragmentView.findViewById(R.id.profile_header);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("EditProfileFragment");
            }
        });
        mBadgesLayout = mFragmentView.findViewById(R.id.profile_badges_layout);
        mBadgesGrid = (HeaderGridView) mFragmentView.findViewById(R.id.profile_badges_content);
        mProfilePic = (RoundedImageView) mFragmentView.findViewById(R.id.profile_pic);
        mProfileUsername = (TextView) mFragmentView.findViewById(R.id.profile_username);
        mProfileUsername.setTypeface(mProfileUsername.getTypeface(), Typeface.BOLD);
        mProfileDescription = (TextView) mFragmentView.findViewById(R.id.profile_description);

        // badges are hidden in semi-live mode or when they are disabled
        if(mActivity.getCurrentDarkMode() == DarkModeTreatments.Mode.SEMILIVE || !mActivity.getResources().getBoolean(R.bool.enableBadges)) {
            CLog.v(TAG, "Hiding achievements in semi-live mode");
            // INVISIBLE hides the badges but keeps their space in the layout, unlike GONE.
            mBadgesLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void onBadgesChanged(BadgesResponse evt) {
        CLog.v(TAG, "onBadgesChanged success="+evt.isSuccess + " cached="+evt.isCached());
        // Responses can arrive after the fragment is detached; in that case nothing touches the
        // views or the activity.
        if(!isAdded())
            return;
        if (evt.isSuccess || evt.isCached()) {
            // Each response gets an adapter over its own badge list, so fresh badges replace
            // cached ones.
            mAdapter=new BadgeAdapter(mActivity, evt.badges, mActivity, mModel);
            mBadgesGrid.setAdapter(mAdapter);
        } else {
            // Any response that is neither successful nor cached shows the network error dialog.
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, true);
        }
    }

    /**
     * Otto subscriber that routes Profile events to processProfileChanges and logs badge dialog
     * clicks, with the dialog title appended to the analytics action string.
     */
    class BaseSubscriber {
        @Subscribe public void onProfileChanged(Profile evt) {
            processProfileChanges(evt);
        }

        @Subscribe public void onBadgeClicked(BadgeDialog dialog){
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_action_achievements_badgeclick)+dialog.getTitle());

        }
    }

    protected void processProfileChanges(Profile evt) {
        CLog.d(TAG, "onProfileChanged: " + evt);
        // A failed profile with no cached data leaves the displayed values unchanged.
        if(evt.isSuccess || evt.isCached()){
            CLog.d(TAG,"username: "+evt.username);
            // The username is preferred, with firstName as fallback; if both are null, the
            // previous text stays.
            if(evt.username!=null) {
                mProfileUsername.setText(evt.username);
            } else if( evt.firstName!=null ) {
                mProfileUsername.setText(evt.firstName);
            }
            if(mIsPhotoEnabled){
                // A null URL keeps whatever image is already shown, but the view is still made
                // visible.
                if (evt.photoUrl != null) {
                    Picasso.with(mActivity)
                            .load(evt.photoUrl)
                            .tag(TAG)
                            .placeholder(R.drawable.photo_default)
                            .into(mProfilePic);
                }
                mProfilePic.setVisibility(View.VISIBLE);
            } else {
                mProfilePic.setVisibility(View.INVISIBLE);
            }
            setProfileDescription(evt);
        }
    }

    protected void setProfileDescription(Profile evt) {
        // Example: groupId "G1" and customerKey "42" give "G1\n" followed by the formatted
        // account-id line and "\n"; when both are null, the description is set to empty text.
        StringBuilder builder = new StringBuilder();
        if(evt.groupId!=null){
            builder.append(evt.groupId).append("\n");
        }
        if(evt.customerKey!=null) {
            builder.append(String.format(getString(R.string.profile_account_id_display), evt.customerKey)).append("\n");
        }
        mProfileDescription.setText(builder.toString());
    }

}
