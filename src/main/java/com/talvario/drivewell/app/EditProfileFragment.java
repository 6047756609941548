/*
 * Runs a profile editing screen whose rows are chosen by boolean resources, with an optional
 * profile photo, a save button, and an error and success area. onActivityCreated calls
 * configureUI, which builds the rows into mProfileRowsLayout. onResume registers a bus subscriber
 * and asks the account manager to load the profile, and each Profile event goes to
 * handleProfileChange. The first cached profile fills the rows. Every keystroke in a row reaches
 * onTextChanged, because the fragment is each row's TextWatcher, and that call revalidates all
 * rows. Save copies the rows into mProfile and pushes it, and the next non-cached Profile event is
 * treated as that push's result.
 */
package com.talvario.drivewell.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.PermissionGranted;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfilePhotoResponse;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.EmailScrubbingTextWatcher;
import com.talvario.drivewell.widgets.ProfileItem;
import com.talvario.drivewell.widgets.ProfilePhotoHandler;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Use the {@link EditProfileFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class EditProfileFragment extends DwFragment  implements TextWatcher {

    /**
     * Used as the log tag, the toast tag and the tag passed to ErrorCodeToErrorMessage.
     */
    public static final String TAG = "EditProfileFragment";

    /**
     * Bundle key for the list of row texts that onSaveInstanceState writes and onViewStateRestored
     * reads back by position.
     */
    protected static final String PROFILE_ITEMS_ARG_KEY ="PROFILE_ITEMS";

    /**
     * Bundle key for mProfile in saved state; LocationProfileItem also uses it in the bundle it
     * builds on click.
     */
    protected static final String ARG_PROFILE = "profile";
    /**
     * Only LocationProfileItem's click handler puts this key.
     */
    protected static final String ARG_IS_UPDATE = "isUpdate";

    /**
     * Set to this in configureUI before any row is built; every row constructor passes it both as
     * its Fragment and as its TextWatcher.
     */
    protected EditProfileFragment mFragment;

    /**
     * Stays null until a cached Profile event arrives or saved state restores it; the save click
     * writes each row's value into this object before pushing it.
     */
    protected Profile mProfile;

    protected LinearLayout mProfileRowsLayout;
    /**
     * Rebuilt on each configureUI; its order is the order rows are filled, validated, saved and
     * restored in.
     */
    protected List<ProfileItem> mProfileItems;

    /**
     * Read once in onCreate; mPhotoHandler is created only when this is true, so every photo call
     * is guarded by it or by a null check.
     */
    protected boolean mIsPhotoEnabled = false;

    protected StandardButtonHelper mButton;

    protected RelativeLayout mErrorLayout;
    protected TextView mErrorMessage;
    protected TextView mErrorHeader;
    protected TextView mSuccessMessage;

    protected RoundedImageView mProfilePic;
    protected TextView mProfilePicHint;
    protected ProfilePhotoHandler mPhotoHandler;

    /**
     * True from a save click until the next non-cached Profile event, so only that event shows
     * success or error; other non-cached events just disable the button.
     */
    protected boolean mIsEdited = false;
    protected ScrollView mScrollView;

    @SuppressWarnings("unused")
    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }


    /**
     * Saves each row's current text in mProfileItems order, and the loaded profile.
     * onViewStateRestored gives the texts back by that same position, so reordering
     * addProfileItems changes which row gets which value.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ArrayList<String> values = new ArrayList<>();
        for (ProfileItem pi : mProfileItems) {
            values.add(pi.getValue());
        }
        bundle.putStringArrayList(PROFILE_ITEMS_ARG_KEY, values);
        bundle.putParcelable(ARG_PROFILE, mProfile);
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public EditProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These resource ids are set in onCreate, which runs before the fragment's view is
        // created.
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.fragment_edit_profile_title;

        // The photo flag is fixed for the fragment's lifetime and comes from the same
        // boolean-resource lookup that selects the rows.
        mIsPhotoEnabled = isProfileItemEnabled(R.bool.isProfilePictureEnabled);
    }


    /**
     * Forwarded only when the photo is enabled, because mPhotoHandler is null otherwise.
     */
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        if (mIsPhotoEnabled) {
            mPhotoHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIsPhotoEnabled) {
            mPhotoHandler.onActivityResult(requestCode, resultCode, data);
        }
    }


    public class BaseSubscriber {
        @Subscribe public void onProfileChanged(Profile p) {
            handleProfileChange(p);
        }

        @Subscribe public void onProfilePhotoChanged(ProfilePhotoResponse r) {
            handlePofilePhotoChanged(r);
        }

        @Subscribe public void onPermissionGranted(PermissionGranted p) {
            handlePermissionGranted(p);
        }
    }

    BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    @Override
    public void onResume() {
        super.onResume();
        // Registering before loadProfile lets a Profile event posted during or after that call
        // reach handleProfileChange.
        BusProvider.getInstance().register(mBaseSubscriber);
        mModel.getAccountManager().loadProfile();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment lifecycle calls onActivityCreated before onViewStateRestored, so
        // mProfileItems exists by the time saved row texts are put back.
        configureUI();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // restore the values that were entered before the state was saved
        if (savedInstanceState != null) {
            // With the profile back, the cached profile that onResume loads leaves the rows alone.
            mProfile = savedInstanceState.getParcelable(ARG_PROFILE);
            // mPhotoHandler is null when the photo is disabled, and the restored profile can be
            // null, hence both checks.
            if (mProfile != null && mPhotoHandler != null) {
                mPhotoHandler.setProfilePhotoImage(mProfile.photoUrl);
            }
            ArrayList<String> valueArg = savedInstanceState.getStringArrayList(PROFILE_ITEMS_ARG_KEY);
            if (valueArg != null) {
                // If the saved list is longer than mProfileItems, extra texts are dropped. If it
                // is shorter, the remaining rows keep whatever they already show.
                Iterator<ProfileItem> itrProfs = mProfileItems.iterator();
                for (String v: valueArg) {
                    if (itrProfs.hasNext()) {
                        itrProfs.next().setDirectValueFromRestore(v);
                    }
                }
            }
        }
    }


    protected void configureUI() {
        mProfileRowsLayout = (LinearLayout) mFragmentView.findViewById(R.id.profileContainerLayout);
        // Clears rows from an earlier configureUI so the photo, divider and rows are not added
        // twice.
        mProfileRowsLayout.removeAllViews();
        // Must come before addProfileItems, since each row constructor reads mFragment.
        mFragment = this;

        mProfileItems = new ArrayList<>();

        mButton = new StandardButtonHelper(mFragmentView, R.id.saveProfileLayout, R.id.saveProfileText,R.id.saveProfileProgress);

        if (mIsPhotoEnabled) {
            mPhotoHandler = new ProfilePhotoHandler(mFragment);
            mPhotoHandler.setDefaultPhoto(R.drawable.photo_default);
            // Inflated into the rows container before the divider and rows, so the photo sits at
            // the top of the list.
            profilePictureInit(mProfileRowsLayout);
        }

        //Add divider at top of list
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.item_divider,mProfileRowsLayout,true);

        // Each row gets mProfileRowsLayout as its parent; the if-order in addProfileItems sets the
        // on-screen order and the saved-state order.
        addProfileItems();

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_profile_save));
                // Each row first logs analytics if it changed and then writes into mProfile; rows
                // whose setToProfile does nothing leave their profile field untouched.
                for (ProfileItem pi : mProfileItems) {
                    pi.logChangeIfNecessary();
                    pi.setToProfile(mProfile);
                }

                mButton.setLoading(true);
                mModel.getAccountManager().pushProfile(mProfile, null);
                // Marks that a push is outstanding, so handleProfileChange treats the next
                // non-cached Profile as its result.
                mIsEdited = true;
                hideSoftKeyboard();
                CLog.v(TAG,"Pushed profile: " + mProfile);
            }
        });

        // Hidden unless at least one row reports isEditable; for example, with only read-only rows
        // such as the registration code, the button stays gone.
        mButton.setVisibility(View.GONE);
        for (ProfileItem pi : mProfileItems) {
            if (pi.isEditable()) {
                mButton.setVisibility(View.VISIBLE);
                break;
            }
        }

        mErrorLayout =  (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View errorSummaryView = inflater.inflate(R.layout.error_summary_box,null);
        mErrorLayout.addView(errorSummaryView);

        // Tapping the error box dismisses it.
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });

        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView)errorSummaryView.findViewById(R.id.errorSummaryTextView);

        mSuccessMessage = (TextView) mFragmentView.findViewById(R.id.successMessage);

        mErrorHeader = (TextView)errorSummaryView.findViewById(R.id.summaryHeaderText);

        mScrollView = (ScrollView) mFragmentView.findViewById(R.id.profileEditScroll);
    }

    protected void addProfileItems() {
        if (isProfileItemEnabled(R.bool.isProfileFirstNameEnabled)) {
            mProfileItems.add(new FirstNameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileLastNameEnabled)) {
            mProfileItems.add(new LastNameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            mProfileItems.add(new NamePrimaryProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileNameSecondaryEnabled)) {
            mProfileItems.add(new NameSecondaryProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileUsernameEnabled)) {
            mProfileItems.add(new UsernameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            mProfileItems.add(new MobileProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EmailProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileBirthdayEnabled)) {
            mProfileItems.add(new BirthdayProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileIDEnabled)) {
            mProfileItems.add(new IDProfileItem());
        }

        if (isProfileItemEnabled(R.bool.enableRegToken)) {
            mProfileItems.add(new RegTokenProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileGroupIdUneditableEnabled) || isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled)) {
            mProfileItems.add(new GroupIdProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled) || isProfileItemEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            mProfileItems.add(new PolicyNumberProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileLocalChapterEnabled)) {
            mProfileItems.add(new LocalChapterProfileItem());
        }
    }

    protected void profilePictureInit(ViewGroup parent) {
        View view = mActivity.getLayoutInflater().inflate(R.layout.fragment_profile_image,parent,true);
        RoundedImageView profilePat = view.findViewById(R.id.registerProfilePhotoImageView);
        TextView profilePicHint = view.findViewById(R.id.registerOptionalProfilePhotoTextView);

        mPhotoHandler.photoInit(profilePat,profilePicHint);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(mBaseSubscriber);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftKeyboard();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the last error and success message, since they describe a save that no
        // longer matches the fields.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage.setText("");
        mSuccessMessage.setVisibility(View.GONE);

        // Every row is updated and checked on each change, not just the one typed in; a single
        // invalid row disables save.
        boolean enableSave = true;
        for (ProfileItem pi : mProfileItems) {
            pi.update();
            if (!pi.isValid()) {
                enableSave = false;
            }
        }
        mButton.setEnabled(enableSave);
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Shared base for most rows. It uses the name length limit and logs a name-changed analytics
     * action unless a subclass overrides logChange.
     */
    protected abstract class NameProfileItem extends ProfileItem {

        public NameProfileItem(Fragment frag,int titleResId, int hintResId, final ViewGroup parent, TextWatcher textWatcher) {
            // Editability defaults to the areProfileItemsEditableByDefault resource.
            this(frag,titleResId, hintResId, frag.getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), parent, textWatcher
            );
        }

        public NameProfileItem(Fragment frag,int titleResId, int hintResId, boolean isEditable, final ViewGroup parent, TextWatcher textWatcher) {
            super(frag,titleResId, hintResId, isEditable, null, parent, textWatcher);
            // Subclasses that change maxLength after this call setMaxLength again themselves, as
            // EmailProfileItem and UsernameProfileItem do.
            maxLength = getResources().getInteger(R.integer.nameMaxLength);
            setMaxLength(maxLength);
        }

        @Override
        public void logChange() {
            DwApplication.AppAnalyticsSingleton.logActionAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_profile_name_changed));
        }
    }

    public class FirstNameProfileItem extends NameProfileItem {

        public FirstNameProfileItem() {

            super(mFragment, R.string.profile_firstname, R.string.first_name_hint, mProfileRowsLayout, mFragment);
            // Only the first-name row sets its minimum from a resource and takes focus when built.
            minLength = getResources().getInteger(R.integer.profileFirstNameMinLength);
            editText.requestFocus();
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.firstName;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.firstName = getValue();
        }
    }
    public class LastNameProfileItem extends NameProfileItem {

        public LastNameProfileItem() {
            super(mFragment, R.string.profile_lastname, R.string.last_name_hint, mProfileRowsLayout, mFragment);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.lastName;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.lastName = getValue();
        }
    }
    public class NamePrimaryProfileItem extends NameProfileItem {

        public NamePrimaryProfileItem() {
            super(mFragment, R.string.profile_name_primary, R.string.name_primary_hint, mProfileRowsLayout, mFragment);
            minLength = 1;

        }

        @Override
        public String getFromProfile(Profile profile) {

            // Reading also shortens the profile itself: with maxLength 30 and a 35-character
            // value, the first 30 characters are shown and stored back into profile.namePrimary.
            String s = profile.namePrimary;
            if (s == null) return null;

            if (s.length() > maxLength) {
                s = s.substring(0, maxLength);
                profile.namePrimary = s;
            }

            return s;
        }

        @Override
        public void setToProfile(Profile profile) {
            // Whitespace is trimmed only when saving, not while typing.
            profile.namePrimary = getValue().trim();
        }
    }

    public class NameSecondaryProfileItem extends NameProfileItem {

        public NameSecondaryProfileItem() {

            super(mFragment, R.string.profile_name_secondary, R.string.name_secondary_hint, mProfileRowsLayout, mFragment);
            minLength = 1;

        }

        @Override
        public String getFromProfile(Profile profile) {

            String s = profile.nameSecondary;
            if (s == null) return null;

            if (s.length() > maxLength) {
                s = s.substring(0, maxLength);
                profile.nameSecondary = s;
            }

            return s;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.nameSecondary = getValue().trim();
        }
    }

    public class MobileProfileItem extends NameProfileItem {

        public MobileProfileItem() {

            super(mFragment, R.string.profile_mobile, R.string.mobile_hint, mProfileRowsLayout, mFragment);
            minLength = 1;
            setInputType(InputType.TYPE_CLASS_PHONE);
            // setFilters replaces the field's filter array, so the mobile limit is the one in
            // force after this line. getFromProfile still truncates by maxLength, which here is
            // the name limit.
            InputFilter filter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.mobileMaxLength));
            editText.setFilters(new InputFilter[]{filter});

        }

        @Override
        public String getFromProfile(Profile profile) {

            String s = profile.mobile;
            if (s == null) return null;

            if (s.length() > maxLength) {
                s = s.substring(0, maxLength);
                profile.mobile = s;
            }

            return s;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.mobile = getValue().trim();
        }
    }

    protected class UsernameProfileItem extends NameProfileItem {

        public UsernameProfileItem() {
            // Editability comes from its own resource instead of the shared default.
            this(mFragment.getResources().getBoolean(R.bool.isUserNameEditable));
        }

        public UsernameProfileItem(boolean isEditable) {
            super(mFragment, R.string.profile_username, R.string.username_hint,isEditable,mProfileRowsLayout, mFragment);

            minLength = getResources().getInteger(R.integer.usernameMinLength);
            // Overrides the name limit set by NameProfileItem, which is why setMaxLength is called
            // again.
            maxLength =  getResources().getInteger(R.integer.usernameMaxLength);
            setMaxLength(maxLength);
        }

        @Override
        public String getFromProfile(Profile profile) {

            String s = profile.username;
            if (s == null) return null;

            if (s.length() > maxLength) {
                s = s.substring(0, maxLength);
                profile.username = s;
            }

            return s;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.username = getValue().trim();
        }
    }

    protected class IDProfileItem extends NameProfileItem {

        public IDProfileItem() {

            super(mFragment, R.string.profile_id, R.string.id_hint, mProfileRowsLayout, mFragment);

        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.opaqueUserId == null) return null;
            return profile.opaqueUserId;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.opaqueUserId = getValue().trim();
        }
    }

    /**
     * Extends ProfileItem directly and is display-only. The field cannot take focus or clicks,
     * setToProfile is empty so the token is never written back, and logChange logs nothing.
     */
    public class RegTokenProfileItem extends ProfileItem {

        public RegTokenProfileItem() {

            super(mFragment, R.string.profile_reg_code, R.string.empty, mProfileRowsLayout, mFragment);
            editText.setFocusable(false);
            editText.setClickable(false);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.regToken;
        }

        @Override
        public void setToProfile(Profile profile) {

        }

        @Override
        public void logChange() {
        }
    }

    public class EmailProfileItem extends NameProfileItem {
        /**
         * False when anonymous registration is enabled, which lets the field be left empty.
         */
        boolean isEmailRequired = true;

        public EmailProfileItem() {
            super(mFragment, R.string.profile_email, R.string.email_hint, mProfileRowsLayout, mFragment);
            maxLength = getResources().getInteger(R.integer.emailMaxLength);
            isEmailRequired = !getResources().getBoolean(R.bool.isAnonymousRegistrationEnabled);
            // Adds EmailScrubbingTextWatcher alongside the fragment watcher that the constructor
            // already received.
            editText.addTextChangedListener(new EmailScrubbingTextWatcher(editText));
            setMaxLength(maxLength);
            setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            setAdditionalMessage(getResources().getString(R.string.profile_edit_email_additional_info));
        }

        @Override
        public String getFromProfile(Profile profile) {

            return profile.email;
        }

        @Override
        public boolean validate(String value){
            // An empty value passes only when email is optional; any non-empty value must satisfy
            // EmailUtils.isValidEmail.
            if (!isEmailRequired && value.isEmpty()) {
                return true;
            } else {
                return EmailUtils.isValidEmail(value);
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            // An empty field is saved as null instead of an empty string.
            if (getValue().isEmpty()) {
                profile.email = null;
            } else {
                profile.email = getValue();
            }
        }

        @Override
        public void logChange() {
            DwApplication.AppAnalyticsSingleton.logActionAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_profile_email_changed));
        }

    }

    public class BirthdayProfileItem extends NameProfileItem {

        public BirthdayProfileItem() {
            super(mFragment, R.string.profile_birthday, R.string.birthday_hint, mProfileRowsLayout, mFragment);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });

        }
        /**
         * Set by getFromProfile or by the date picker; setToProfile saves exactly this value, so
         * it stays null if the profile had no date and none was picked.
         */
        private Date mBirthday;

        @Override
        public String getFromProfile(Profile profile) {

            if (profile.birthDate == null) return null;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(profile.birthDate);

            // This holds the negated zone-plus-DST offset in whole minutes at the birth date. For
            // a zone two hours ahead with no DST, it is -(7200000+0)/60000 = -120. The next line
            // then computes t - (-120 × -60000) = t - 7200000. For a zone five hours behind, the
            // result is +300 and the date moves forward 5 hours.
            long gmtOffsetSeconds = -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;

            Date offsetDate = new Date(calendar.getTime().getTime() - gmtOffsetSeconds * -60000L);
            mBirthday = offsetDate;

            SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd");
            return fDate.format(mBirthday);
        }

        @Override
        public void setToProfile(Profile profile) {
            // Writes whichever Date mBirthday last held, including the shifted value from
            // getFromProfile if the user never opened the picker.
            profile.birthDate = mBirthday;
        }

        private void showDatePicker() {
            // Start from the current date, or the stored birthday if there is one
            Calendar cNow = Calendar.getInstance();
            if (mBirthday != null) {
                cNow.setTime(mBirthday);
            }
            int mYear = cNow.get(Calendar.YEAR);
            int mMonth = cNow.get(Calendar.MONTH);
            int mDay = cNow.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    Calendar c = Calendar.getInstance();
                    // set(year, month, day) leaves the current hour, minute and second in place;
                    // monthOfYear is zero-based, as Calendar expects.
                    c.set(year, monthOfYear, dayOfMonth);

                    SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd");
                    mBirthday = c.getTime();
                    // Setting the text fires the row's TextWatcher, so onTextChanged revalidates
                    // after a pick.
                    editText.setText(fDate.format(mBirthday));
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    dateSetListener, mYear, mMonth, mDay);
            // Future dates cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.show();

        }
    }

    /**
     * Read-only location row. It shows the profile's city only when the USER_ENTERED_LOCATION
     * preference is true. Otherwise it returns the set-location hint text as the row value and
     * attaches a click listener.
     */
    protected class LocationProfileItem extends NameProfileItem {

        public LocationProfileItem() {
            super(mFragment, R.string.profile_location, R.string.location_hint, mProfileRowsLayout, mFragment);
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }

        @Override
        public String getFromProfile(final Profile profile) {

            String city = profile.city;
            if (city != null) {
                boolean isCachedLocation = mActivity.getSharedPreferences().getBoolean("USER_ENTERED_LOCATION",false);
                if (isCachedLocation)  {
                    return city;
                }
            }
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ARG_PROFILE, profile);
                    bundle.putBoolean(ARG_IS_UPDATE, true);
                }
            });

            return getResources().getString(R.string.profile_set_location_hint);
        }

        @Override
        public void setToProfile(Profile profile) {

        }
    }

    public class PolicyNumberProfileItem extends NameProfileItem {

        /**
         * Separate from the editability passed to ProfileItem; it only decides input type,
         * read-only handling and whether setToProfile writes.
         */
        boolean isEditable = false;

        public PolicyNumberProfileItem() {

            super(mFragment, R.string.profile_policy_number, R.string.policy_number_hint, mProfileRowsLayout, mFragment);

            isEditable = getResources().getBoolean(R.bool.isProfilePolicyNumberEditableEnabled);
            // The length filter applies in both modes; in editable mode minLength 0 lets the field
            // be empty.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.policyNumberMaxLength))});

            if (isEditable) {
                minLength = 0;
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                // Removing the key listener and focus makes the field read-only, and a tap shows a
                // cannot-edit toast instead.
                editText.setKeyListener(null);
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                    }
                });

            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            String policyNumber = profile.policyNumber;
            if (policyNumber == null) return null;

            if (policyNumber.length() > maxLength) {
                policyNumber = policyNumber.substring(0, maxLength);
                profile.policyNumber = policyNumber;
            }

            return policyNumber;
        }

        @Override
        public void setToProfile(Profile profile) {
            // In read-only mode the profile keeps the value it arrived with.
            if (isEditable) {
                profile.policyNumber = getValue().trim();
            }
        }
    }

    public class GroupIdProfileItem extends NameProfileItem {

        /**
         * Field initializers run after the super constructor returns, so this value is ready for
         * the constructor body below but not for anything the ProfileItem constructor calls.
         */
        private boolean isEditable = getResources().getBoolean(R.bool.isProfileGroupIdEditableEnabled);

        public GroupIdProfileItem() {

            super(mFragment, R.string.profile_group_id, R.string.group_id_hint, mProfileRowsLayout, mFragment);
            if (isEditable) {
                minLength = 0;
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setKeyListener(null);
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.toast(TAG,getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                    }
                });
            }

        }

        @Override
        public String getFromProfile(Profile profile) {
            String groupId = profile.groupId;
            if (groupId == null) return null;

            if (groupId.length() > maxLength) {
                groupId = groupId.substring(0, maxLength);
                profile.groupId = groupId;
            }

            return groupId;
        }

        @Override
        public void setToProfile(Profile profile) {
            // Written back only when editable, as with the policy number.
            if(isEditable) profile.groupId = getValue().trim();
        }
    }

    /**
     * Read-only row that displays the profile's groupId, with a cannot-edit toast on tap;
     * setToProfile writes nothing.
     */
    public class LocalChapterProfileItem extends NameProfileItem {

        public LocalChapterProfileItem() {
            super(mFragment, R.string.profile_local_chapter, R.string.local_chapter_hint, mProfileRowsLayout, mFragment);
            editText.setKeyListener(null);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public String getFromProfile(Profile profile) {
            String groupId = profile.groupId;
            if (groupId == null) return null;

            return groupId;
        }

        @Override
        public void setToProfile(Profile profile) { }
    }

    /**
     * Reads a boolean resource by id; Resources.getBoolean throws if the id has no boolean value.
     */
    protected boolean isProfileItemEnabled(int id) {
        return getResources().getBoolean(id);
    }

    protected void handleProfileChange(Profile p) {
        CLog.v(TAG, "onProfileChanged " + p);
        // A cached profile fills the rows only when this screen has none loaded yet. Later cached
        // events, as on each resume, leave the user's edits alone.
        if (p.isCached()) {
            // we just got the view, and there's a cached profile
            if (mProfile == null) {
                mProfile = p;
                for (ProfileItem pi : mProfileItems) {
                    pi.set(p);
                }
                if (mPhotoHandler != null) {
                    mPhotoHandler.setProfilePhotoImage(mProfile.photoUrl);
                }
                mButton.setEnabled(false);  // by default, we haven't edited anything
            }
        }
        else {
            // Any non-cached Profile ends the loading spinner started by the save click.
            mButton.setLoading(false);

            CLog.v(TAG, "onProfileChanged success=" + p.isSuccess + " isEdited=" + mIsEdited);

            if (p.isSuccess) {
                if (mIsEdited) {
                    mIsEdited = false;
                    mProfile = p;
                    for (ProfileItem pi : mProfileItems) {
                        pi.set(p);
                    }

                    mSuccessMessage.setVisibility(View.VISIBLE);
                }
                // A successful result with no save outstanding only disables the button and leaves
                // the rows as they are.
                mButton.setEnabled(false);
            } else if (mIsEdited) {
                // we tried to change it and it failed
                ErrorCodeToErrorMessage<Profile> ecem = new ErrorCodeToErrorMessage<>(TAG);
                // Maps the error carried in the profile to a title and body from the appserver
                // arrays, falling back to the network error body, and shows them in the error
                // summary views.
                ecem.showError(mActivity, p, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
                mIsEdited = false;
            }
            // Runs for every non-cached result, success or failure.
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Cached photo responses are ignored, so only results of a live request change the image or
     * show a toast.
     */
    protected void handlePofilePhotoChanged(ProfilePhotoResponse p) {
        CLog.v(TAG, "onProfilePhotoChanged " + p);

        if (p.isCached()) {
            // Do nothing with the cached profile data
            CLog.e(TAG, "onProfilePhotoChanged: not loading cached");
        }
        else {
            if (p.isSuccess) {
                // A successful response with no URL means the photo was removed; the toast is
                // shown, and setProfilePhotoImage is still called with null.
                if (p.photoUrl == null) {
                    mActivity.toast(TAG, getString(R.string.picture_deleted), Toast.LENGTH_LONG);
                }
                mPhotoHandler.setProfilePhotoImage(p.photoUrl);
            } else {
                toast(TAG, getString(R.string.profilePhotoUploadFailureBody), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Opens the image source chooser once the bus reports a granted permission.
     */
    protected void  handlePermissionGranted(PermissionGranted e) {
        // we just got the go ahead
        CLog.v(TAG, "onPermissionGranted " + e);
        mPhotoHandler.showImageIntentDialog();
    }
}
