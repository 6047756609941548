/*
 * First data-entry step of the tag flow: the user types a vehicle nickname and, when the build
 * enables it, a VIN. The Continue button stays disabled until the nickname has at least two
 * non-blank characters. This fragment enforces that as its own TextWatcher. On click, resource
 * flags choose the next screen and which values go with it, either straight to activation or
 * through the registration step.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public class EnableTagV1NicknameFragment extends DwFragment implements TextWatcher {
    public static String TAG = EnableTagV1NicknameFragment.class.getSimpleName();

    boolean mIsNavigationDisabled;
    static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";

    StandardButtonHelper mButton;
    EditText mNickname;
    EditText mVin;
    View mDivider;
    BluetoothWarningTextView mBtWarningTextView;
    ViewGroup mVinContainer;

    public static EnableTagV1NicknameFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1NicknameFragment f = new EnableTagV1NicknameFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        f.setArguments(args);

        CLog.v(TAG, "EnableTagNicknameFragment newInstance");
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_enable_tag_v1_nickname;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        mBtWarningTextView = mFragmentView.findViewById(R.id.enableTagBluetoothWarning);

        mButton = new StandardButtonHelper(mFragmentView, R.id.enableTagNicknameButton, R.id.standardButtonText, R.id.standardButtonLoading);
        // Disabled at start because the nickname is empty. afterTextChanged takes over from the
        // first edit.
        mButton.setEnabled(false);

        mVinContainer = mFragmentView.findViewById(R.id.vin_container);
        mNickname = (EditText) mFragmentView.findViewById(R.id.enableTagNickname);
        mVin = (EditText) mFragmentView.findViewById(R.id.enableTagVin);
        mDivider = mFragmentView.findViewById(R.id.divider);

        // The VIN row and its divider are made visible only when isVehicleVinEditable is set.
        // Otherwise they keep the visibility given in the layout.
        if(getResources().getBoolean(R.bool.isVehicleVinEditable)) {
            mVinContainer.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String nickname = mNickname.getText().toString().trim();
                String vin = mVin.getText().toString().trim();

                boolean isRegistrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

                // There are three routes. With enableTagUseRegistrationAsNickname, the typed
                // nickname is sent as the registration and the nickname argument is null.
                // Otherwise, if the registration is editable, the registration step receives only
                // the nickname, so the VIN is not carried on. In every other case, activation gets
                // the nickname and VIN with no registration.
                if (getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname))
                    mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                            EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, null, vin, nickname));

                else if(isRegistrationEditable)
                    mActivity.showFragment(EnableTagV1RegistrationFragment.TAG,
                            EnableTagV1RegistrationFragment.newInstance(mIsNavigationDisabled, nickname));

                else {
                    mActivity.showFragment(EnableTagV1ActivateFragment.TAG,
                            EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, nickname, vin, null));
                }

            }
        });
        mNickname.addTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard on leaving so it does not stay open over the next screen.
        hideSoftKeyboard();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The trimmed length must exceed 1. For example, "ab" enables the button, while " a "
        // trims to "a" and keeps it disabled.
        boolean isNicknameGoodEnough = s.toString().trim().length() > 1;
        mButton.setEnabled(isNicknameGoodEnough);
    }

    @Subscribe
    public void onBluetoothStateChanged(BluetoothStateChange e) {
        CLog.v(TAG, "onBluetoothStateChanged " + e);
        mBtWarningTextView.refresh();
    }

}
