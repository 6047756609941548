/*
 * Registration step of the tag flow, reached from the nickname screen. Four text fields collect
 * the registration in parts, which are joined into one string with | separators. Each field
 * reports to this fragment as TextWatcher, and the Continue button is enabled only while all four
 * hold text. On click, the nickname received as an argument and the joined registration go to the
 * activation fragment, with no VIN.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class EnableTagV1RegistrationFragment extends DwFragment implements TextWatcher {

    public static String TAG = EnableTagV1RegistrationFragment.class.getSimpleName();

    EditText mRegistrationField1;
    EditText mRegistrationField2;
    EditText mRegistrationField3;
    EditText mRegistrationField4;
    BluetoothWarningTextView mBtWarningTextView;

    StandardButtonHelper mButton;
    static final String ARG_NICKNAME = "nickname";
    static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    boolean mIsNavigationDisabled;

    public static EnableTagV1RegistrationFragment newInstance(boolean isNavigationDisabled, String nickname) {
        EnableTagV1RegistrationFragment f = new EnableTagV1RegistrationFragment();

        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        f.setArguments(args);

        CLog.v(TAG, "EnableTagRegistrationFragment newInstance");
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_enable_tag_v1_registration;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        mBtWarningTextView = mFragmentView.findViewById(R.id.enableTagBluetoothWarning);

        mRegistrationField1 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField1);
        mRegistrationField2 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField2);
        mRegistrationField3 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField3);
        mRegistrationField4 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField4);

        // One watcher serves all four fields. afterTextChanged ignores which field changed and
        // rechecks every one.
        mRegistrationField1.addTextChangedListener(this);
        mRegistrationField2.addTextChangedListener(this);
        mRegistrationField3.addTextChangedListener(this);
        mRegistrationField4.addTextChangedListener(this);

        mButton = new StandardButtonHelper(mFragmentView, R.id.enableTagRegistrationButton, R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled because all four fields are empty.
        mButton.setEnabled(false);

        final String nickname = getArguments().getString(ARG_NICKNAME);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRegistration runs at click time, so it reads the fields as they are when
                // Continue is pressed.
                mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                        EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, nickname, null, getRegistration()));
            }
        });

    }

    public String getRegistration() {
        // Each part is trimmed and joined with |, so an empty part still leaves its separators.
        // For example, "AB", " 12 ", "C" and "D" give "AB|12|C|D".
        String separator = "|";
        return mRegistrationField1.getText().toString().trim()
                + separator + mRegistrationField2.getText().toString().trim()
                + separator + mRegistrationField3.getText().toString().trim()
                + separator + mRegistrationField4.getText().toString().trim();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the activity's hideSoftKeyboard directly so the keyboard closes when this screen
        // is left.
        mActivity.hideSoftKeyboard();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Lengths are checked before trimming, so a field holding only spaces counts as filled.
        // getRegistration then trims it to an empty part: " " in field 3 with the other fields
        // "AB", "12" and "D" gives "AB|12||D".
        if (mRegistrationField1.getText().length() > 0
                && mRegistrationField2.getText().length() > 0
                && mRegistrationField3.getText().length() > 0
                && mRegistrationField4.getText().length() > 0)
            mButton.setEnabled(true);
        else
            mButton.setEnabled(false);
    }

    @Subscribe
    public void onBluetoothStateChanged(BluetoothStateChange e) {
        CLog.v(TAG, "onBluetoothStateChanged " + e);
        mBtWarningTextView.refresh();
    }

}
