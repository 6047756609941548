/*
 * Runs the account registration screen and hands most of the form work to a RegistrationHelper.
 * When the activity is created, it reads a Profile and a starting page name from the arguments,
 * builds the helper and displays its views. Pressing continue copies the form into the profile and
 * passes it to the helper together with mModel. Network results arrive on the Otto bus through the
 * inner Subscriber, which is registered in onResume and unregistered in onPause. Each result stops
 * the button's loading state and shows an error through ErrorCodeToErrorMessage, and a successful
 * preregister moves on to the next fragment.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

/**
 * Contains a series of steps in the account registration. (Optionally) takes a specific section
 * of the registration process and goes from there.
 */
public class RegistrationFragment extends DwFragment {

    public static String TAG = "RegistrationFragment"; //internal tag ID

    /**
     * Prevents the subscriber from being registered on the bus twice. onResume sets this flag and
     * onPause clears it, so every register call is matched by one unregister.
     */
    public boolean mIsLocalBusRegistered = false;

    public RegistrationHelper registrationHelper;

    public static final String ARG_PROFILE = "profile";
    public static final String ARG_NEXTPAGE = "nextPageName";
    public StandardButtonHelper mButton;
    Subscriber mSubscriber = new Subscriber();

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public TextView mErrorHeader;

    /**
     * For example, if the arguments have a profile but no nextPageName, the profile comes from the
     * bundle and this falls back to the firstPage string resource. getCurrentPageName returns it.
     */
    String currentPageName;

    public static RegistrationFragment newInstance() {
        RegistrationFragment fragment = new RegistrationFragment();
        CLog.v(TAG, "RegistrationFragment newInstance");
        return fragment;
    }

    public RegistrationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.v(TAG, "onCreate of Reg");
        mLayoutResId = R.layout.registration;
        mTitleResId = R.string.menu_register;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The button helper is built first because the RegistrationHelper constructor takes it.
        mButton = new StandardButtonHelper(mFragmentView, R.id.register_button, R.id.standardButtonText, R.id.standardButtonLoading);
        mButton.setEnabled(false);

        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        Profile profile;

        if (getArguments() != null) {
            // If the bundle has no ARG_PROFILE entry, getParcelable returns null, and that value
            // is passed to the helper.
            profile = getArguments().getParcelable(ARG_PROFILE);
            //check for nextPageName
            currentPageName = (getArguments().getString(ARG_NEXTPAGE) != (null)) ? getArguments().getString(ARG_NEXTPAGE) : getResources().getString(R.string.firstPage);
        } else {
            profile = new Profile();
            currentPageName = getResources().getString(R.string.firstPage);
        }

        registrationHelper = new RegistrationHelper(getContext(), mFragmentView, mButton, mErrorLayout, this, profile);
        // The order matters here. initHashMap runs before the addToHashMap hook, so subclass
        // entries go into a map that is already set up, and the header id is set before
        // displayViews builds the views.
        registrationHelper.initHashMap();
        addToHashMap();
        setRegistrationHeaderLayoutId();
        registrationHelper.displayViews();


        // Set Error Layout
        // To allow clicking error layout to hide it
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        // The error box is inflated without a parent and then attached to errorSummaryLayout,
        // which starts hidden. Its two text views are kept so the response handlers can fill them.
        View view = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(view);
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView) view.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) view.findViewById(R.id.summaryHeaderText);


        // The profile is filled from the form before continueButtonAction, so the action sees the
        // current input.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_action_reg1_continue));

                hideSoftKeyboard();
                CLog.v(TAG, "registering with profile ");
                registrationHelper.fillAllProfileObjects();
                registrationHelper.continueButtonAction(mModel);
            }
        });

    }

    /**
     * Empty hook. Subclasses can override it to add entries after initHashMap has run.
     */
    protected void addToHashMap(){}

    /**
     * Subclasses can override this to supply a different header layout before the views are
     * displayed.
     */
    protected void setRegistrationHeaderLayoutId()
    {
        registrationHelper.setHeaderLayoutId(R.layout.registration_header);
    }

    /**
     * Shows the fragment named by the helper's next tag and passes it the helper's profile bundle.
     * onPreregisterResponse calls this on success.
     */
    public void jumpToNextPage() {
        CLog.v(TAG, "HERE in jump");
        mActivity.showFragment(registrationHelper.getNextFragmentTag(), registrationHelper.getProfileBundle());

    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    class Subscriber {
        @Subscribe
        public void onRegisterResponse(RegisterResponse r) {
            RegistrationFragment.this.onRegisterResponse(r);
        }

        @Subscribe
        public void onPreregisterResponse(PreregisterResponse r) { RegistrationFragment.this.onPreregisterResponse(r); }
    }

    /**
     * Only the failure path changes the screen. A successful register only stops the loading state
     * here.
     */
    public void onRegisterResponse(RegisterResponse r) {
        CLog.v(TAG, "onRegisterResponse " + r);

        // in either case (success or error), the network activity is done
        mButton.setLoading(false);
        if (!r.isSuccess) {
            // The error code is mapped to a title and message through the two string arrays, with
            // network_error_body used as the body text.
            ErrorCodeToErrorMessage ecem = new ErrorCodeToErrorMessage(TAG);
            ecem.showError(mActivity, r, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }

    /**
     * Success moves to the next page and failure shows an error, so the user stays on this step
     * until preregistration succeeds.
     */
    public void onPreregisterResponse(PreregisterResponse r) {
        CLog.v(TAG, "onPreRegisterResponse " + r);

        // in either case (success or error), the network activity is done
        mButton.setLoading(false);
        if (r.isSuccess) {
            jumpToNextPage();
        } else {
            ErrorCodeToErrorMessage ecem = new ErrorCodeToErrorMessage(TAG);
            ecem.showError(mActivity, r, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes repeated resumes register only once. facebookPopulate still runs on every
        // resume, after onActivityCreated has created registrationHelper.
        if (!mIsLocalBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsLocalBusRegistered = true;
            CLog.d(TAG, "Registration Subscriber bus registered");
        }
        registrationHelper.facebookPopulate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause means responses that arrive while the fragment is paused do not
        // reach these handlers.
        if (mIsLocalBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsLocalBusRegistered = false;
        }
    }

    /**
     * The isCustomValid hooks below return null here, and their Boolean return type allows a null
     * in addition to true or false. Subclasses can override them to return a result for a field.
     */
    public Boolean isCustomValidPhoneNumber(String phoneNumber) {
        return null;
    }

    public Boolean isCustomValidRegToken(String regToken) {
        return null;
    }

    public Boolean isCustomValidZip(String activationCode) {
        return null;
    }

    public Boolean isCustomValidVehicleRegistration(String vehicleReg) {
        return null;
    }

    public Boolean isCustomValidActivationCode(String activationCode) {
        return null;
    }
    /**
     * The didFillProfile hooks below all return false here. Subclasses can override them to write
     * a field into the given profile and return true.
     */
    public boolean didFillProfilePhoneNumber(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileZip(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileVehicleRegistration(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileRegToken(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileId(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileEmail(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileNamePrimary(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileDialogAge(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileDialogMilitary(Profile profile, String field) {
        return false;
    }


    public boolean didFillProfilePolicyNumber(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileActivationCode(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileLocalChapter(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileGroupId(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileNameSecondary(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileUsername(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileEnrollmentCode(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileDOB(Profile profile, String field) {
        return false;
    }

    public boolean didFillProfileDriverLicense(Profile profile, String field) {
        return false;
    }

}
