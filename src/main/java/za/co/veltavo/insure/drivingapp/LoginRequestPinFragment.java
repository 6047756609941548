/*
 * First login step: the user enters either a 13-character ID number or a passport number, which is
 * sent to the account manager's preregister call. The preregister reply decides the next move. An
 * already-registered user triggers a PIN request, and a successful PIN reply opens
 * LoginAuthPinFragment with the entered number. Other replies end in a message or an error in the
 * shared error box. A link-style text toggles between ID and passport entry, changing the hint,
 * the keyboard type and the isIdNumber flag that the length check reads. onCreate records whether
 * the SDK is below JELLY_BEAN_MR2, and onActivityCreated ends by recording whether a gyroscope is
 * present.
 */
package za.co.veltavo.insure.drivingapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.RequestPinRequest;
import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

import java.util.List;

public final class LoginRequestPinFragment extends DwFragment {
    EditText idNumberEditText;
    StandardButtonHelper buttonHelper;
    RelativeLayout errorSummaryLayout;
    TextView errorText;
    TextView summaryHeaderText;
    /**
     * True in ID-number mode, where the text watcher requires exactly 13 characters; in passport
     * mode it requires more than four.
     */
    boolean isIdNumber;
    /**
     * Set to false in onCreate when the SDK is below JELLY_BEAN_MR2. It only blocks an
     * already-registered user whose errorDetails is "CLIENT_USER".
     */
    boolean androidVersionSupported = true; // optimistic default
    /**
     * Overwritten by checkGyroscope at the end of onActivityCreated.
     */
    boolean gyroscopePresent = true; // optimistic default

    public static LoginRequestPinFragment newInstance() {
        LoginRequestPinFragment fragment = new LoginRequestPinFragment();
        CLog.v("LoginRequestPinFragment", "LoginRequestPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_request_pin_di;
        mTitleResId = R.string.menu_request_pin;
        // Each new instance starts in ID-number mode; the passport toggle flips it.
        isIdNumber = true;

        int minVersion = Build.VERSION_CODES.JELLY_BEAN_MR2;
        // Example: SDK 17 is below JELLY_BEAN_MR2 (18), so androidVersionSupported becomes false.
        if (Build.VERSION.SDK_INT < minVersion) {
            CLog.w("LoginRequestPinFragment","Android version " + Build.VERSION.SDK_INT);
            androidVersionSupported = false;
        }
    }

    private void checkGyroscope() {
        SensorManager sensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // A null or empty list of gyroscope-type sensors counts as no gyroscope; one or more
        // sensors counts as present.
        List<Sensor> gyroSensorList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if (gyroSensorList != null && gyroSensorList.size() > 0) {
            gyroscopePresent = true;
        } else {
            gyroscopePresent = false;
        }
        CLog.i("LoginRequestPinFragment", "isGyroPresent=" + gyroscopePresent);
    }

    @Subscribe
    public void onPreregisterResponse(PreregisterResponse response) {
        CLog.v("LoginRequestPinFragment","onRequestPinResponse " + response);
        // Cleared on every reply. requestPin2 turns loading back on when the flow continues with a
        // PIN request.
        buttonHelper.setLoading(false);
        boolean hadAlternateAction = false;
        // On success no PIN is requested. In competition mode a toast is shown; otherwise the
        // appserver_error_code_3 text appears in the error box.
        if (response.isSuccess) {
            CLog.i("LoginRequestPinFragment", "Preregister competitionMode="+response.competitionMode);
            if (response.competitionMode) {
                toast("LoginRequestPinFragment", "Competition mode active, but new user registration not available at this time", Toast.LENGTH_LONG);
            } else {
                showHtmlMessage(R.string.appserver_error_code_3);
            }
        } else {
            // hadAlternateAction marks the three error messages handled here. Any other error, or
            // a reply with no errorResult, falls through to the generic error mapping below.
            if (response.errorResult != null) {
                CLog.i("LoginRequestPinFragment", "onPreregisterResponse errorResult=" + response.errorResult);
                if ("ALREADY_REGISTERED".equals(response.errorResult.errorMessage)) {
                    // Example: errorDetails "CLIENT_USER" on an SDK 17 phone shows the version
                    // message and no PIN is requested. A CLIENT_USER on a newer phone, or any
                    // other errorDetails, goes on to requestPin2.
                    if("CLIENT_USER".equals(response.errorResult.errorDetails) && !androidVersionSupported) {
                        showHtmlMessage(R.string.android_version_too_old);
                        CLog.i("LoginRequestPinFragment", "Client user cannot log in with this phone because android version is too old");
                    } else {
                        requestPin2();
                    }
                    hadAlternateAction = true;
                } else if ("ACCOUNT_NOT_FOUND".equals(response.errorResult.errorMessage)) {
                    showHtmlMessage(R.string.appserver_error_code_3);
                    hadAlternateAction = true;
                } else if ("BAD_REQUEST".equals(response.errorResult.errorMessage)) {
                    showHtmlMessage(R.string.loginAuthInvalidId);
                    hadAlternateAction = true;
                }
            }
            if(!hadAlternateAction) {
                CLog.v("LoginRequestPinFragment", "ErrorReq " + response);
                ErrorCodeToErrorMessage<PreregisterResponse> ecm = new ErrorCodeToErrorMessage<>("LoginRequestPinFragment");
                ecm.showError(mActivity, response, errorSummaryLayout, summaryHeaderText, errorText,
                        R.array.appserver_error_code_strings, R.string.network_error_body,R.array.appserver_error_title_strings);
            }
        }
    }

    /**
     * Called only from the ALREADY_REGISTERED branch. It reads the ID from the field at that
     * moment rather than from a stored copy.
     */
    private void requestPin2() {
        CLog.v("LoginRequestPinFragment","Requesting pin");
        buttonHelper.setLoading(true);
        hideSoftKeyboard();
        String zaid = idNumberEditText.getText().toString();
        mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withZaId(zaid),null);
    }


    @Subscribe
    public void onRequestPinResponse(RequestPinResponse res) {
        CLog.v("LoginRequestPinFragment","onRequestPinResponse " + res);
        buttonHelper.setLoading(false);
        if (res.isSuccess) {
            // The number is read again from the field and handed to LoginAuthPinFragment, which
            // keeps it in its arguments for the PIN check.
            mActivity.showFragment("LoginAuthPinFragment", LoginAuthPinFragment.newInstance(idNumberEditText.getText().toString()));
        } else {
            CLog.v("LoginRequestPinFragment", "ErrorReq " + res);
            ErrorCodeToErrorMessage<RequestPinResponse> ecm = new ErrorCodeToErrorMessage<>("LoginRequestPinFragment");
            ecm.showError(mActivity, res, errorSummaryLayout, summaryHeaderText, errorText,
                    R.array.appserver_error_code_strings, R.string.network_error_body,R.array.appserver_error_title_strings);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v("LoginRequestPinFragment","onActivityCreated");
        idNumberEditText = (EditText)mFragmentView.findViewById(R.id.loginIdNumberEditText);
        final TextView emailInfoText = (TextView)mFragmentView.findViewById(R.id.loginEmailInfoTextView);
        final TextView passportText = (TextView)mFragmentView.findViewById(R.id.loginEnterPassportTextView);

        // Chooses the mode by comparing the toggle's current text with the useIdNumber string. If
        // that text is showing, passport mode is active and a tap returns to ID mode.
        passportText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (passportText.getText().equals(getActivity().getResources().getString(R.string.useIdNumber))) {
                    idNumberEditText.setHint(R.string.ID_number);
                    passportText.setText(R.string.loginEnterPassport);
                    emailInfoText.setText(R.string.loginRegisterEnterID);
                    idNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    isIdNumber = true;
                } else {
                    idNumberEditText.setHint(R.string.loginHintPassport);
                    passportText.setText(R.string.useIdNumber);
                    emailInfoText.setText(R.string.loginRegisterEnterPassportNumber);
                    idNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    isIdNumber = false;
                }
                // callOnClick exists from ICE_CREAM_SANDWICH_MR1 on. It runs the field's click
                // listener below, which hides the error box after a mode switch;
                // @SuppressLint("NewApi") silences the lint warning that the version test already
                // covers.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    idNumberEditText.callOnClick();
                }
            }
        });

        buttonHelper = new StandardButtonHelper(mFragmentView, R.id.loginRequestPinLayout, R.id.loginRequestPinText, R.id.loginRequestPinProgress);
        buttonHelper.setEnabled(false);

        errorSummaryLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(errorSummaryView);
        // Same pattern as the PIN screen: the shared error box is inflated into this screen's
        // container, hidden, and its two text views are looked up inside it.
        errorSummaryLayout.setVisibility(View.GONE);
        errorText = (TextView) errorSummaryView.findViewById(R.id.errorSummaryTextView);
        summaryHeaderText = (TextView) errorSummaryView.findViewById(R.id.summaryHeaderText);
        idNumberEditText = (EditText)mFragmentView.findViewById(R.id.loginIdNumberEditText);

        idNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorSummaryLayout.setVisibility(View.GONE);
                // && binds tighter than ||, so this reads (passport mode and over four characters)
                // or (ID mode and exactly 13). Example: "AB1234" passes in passport mode, but the
                // same text fails in ID mode.
                if (s.length() > 4 && !isIdNumber || s.length() == 13 && isIdNumber) {
                    buttonHelper.setEnabled(true);
                } else {
                    buttonHelper.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        idNumberEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done when input is valid, after sending the same
                // preregister request as the button click.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // Input that fails the length rule leaves the button disabled, so Done falls
                    // through to return false.
                    if (buttonHelper.isEnabled()) {
                        String zaId = idNumberEditText.getText().toString();
                        // Both Done and the button start with preregister, not requestPin; the PIN
                        // request follows only from the preregister reply.
                        mActivity.getModel().getAccountManager().preregister(new PreregisterRequest().withZaId(zaId),null);
                        buttonHelper.setLoading(true);
                        hideSoftKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });

        idNumberEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorSummaryLayout.setVisibility(View.GONE);
            }
        });

        buttonHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String zaId = idNumberEditText.getText().toString();
                mActivity.getModel().getAccountManager().preregister(new PreregisterRequest().withZaId(zaId),null);
                buttonHelper.setLoading(true);
                hideSoftKeyboard();
            }
        });

        // Runs last, once the views are wired; it uses mActivity to reach the sensor service.
        checkGyroscope();
    }

    /**
     * Renders a string resource as HTML in the error box, and LinkMovementMethod makes any links
     * in it tappable. The container, text and header are all made visible together.
     */
    private void showHtmlMessage(int id) {
        Spanned spanned = Html.fromHtml(getString(id));
        errorText.setText(spanned);
        errorText.setMovementMethod(LinkMovementMethod.getInstance());
        errorSummaryLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        summaryHeaderText.setVisibility(View.VISIBLE);
    }

}
