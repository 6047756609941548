/*
 * Screen for a lapsed trial that offers an email-support button and, when the layout has one, a
 * call-to-action button. On each resume while signed in, it registers a bus Subscriber and asks
 * the account manager to pull the profile again. The Subscriber is unregistered in onPause. When a
 * successful or cached Profile arrives and the account manager reports zero or more trial days
 * left, the fragment pops the back stack and shows TabFragment.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.squareup.otto.Subscribe;

public class TrialExpiredFragment extends DwFragment  {
    public static final String TAG = "TrialExpiredFragment";
    /**
     * Created once in onCreate and reused, so the same object is registered and unregistered
     * across resume and pause cycles.
     */
    private Subscriber mSubscriber;


    public static TrialExpiredFragment newInstance() {
        TrialExpiredFragment fragment = new TrialExpiredFragment();
        CLog.v(TAG, "TrialExpiredFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_trial_expired;
        mTitleResId = R.string.menu_trial_expired;
        // Also serves as the screen name when the email button press is logged.
        mAnalyticsTitle = getString(R.string.analytics_trial_expired);

        mSubscriber = new Subscriber();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureUI();
    }


    protected void configureUI() {
        // The email button is assumed present, while the call-to-action button is wired only if
        // the layout contains it.
        mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_email));

                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TRIAL_EXPIRED));
            }
        });

        View callToAction = mFragmentView.findViewById(R.id.callToActionButton);
        if (callToAction!=null) {
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callToAction();
                }
            });
        }
    }


    /**
     * Here it only logs an error; the button does something more only in a subclass that overrides
     * this method.
     */
    public void callToAction()
    {
        CLog.e(TAG, "callToAction not overridden");
    }


    @Override
    public void onResume() {
        super.onResume();

        // Unauthenticated users get no bus registration and no profile pull.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.getInstance().register(mSubscriber);

        // No delay and no callback are passed; the result is seen only through Profile events
        // handled by Subscriber.
        mActivity.getModel().getAccountManager().pullProfile(Delay.NONE, null);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the check in onResume so unregistering happens only where registering did.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.getInstance().unregister(mSubscriber);
    }


    class Subscriber {

        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // A cached profile counts as well as a successful fetch; failed, uncached profiles are
            // ignored.
            if (profile.isSuccess || profile.isCached()) {
                int daysRemainingInTrial = mModel.getAccountManager().getDaysRemainingInTrial();
                // Zero days still counts as an active trial; e.g. 0 leaves this screen, while -1
                // keeps it.
                if (daysRemainingInTrial>=0) {
                    CLog.i(TAG, "Trial no longer expired");
                    mActivity.popBackStack(true);
                    mActivity.showFragment("TabFragment");
                }
                else {
                    CLog.d(TAG, "Trial still expired");

                }
            }
        }
    }

}
