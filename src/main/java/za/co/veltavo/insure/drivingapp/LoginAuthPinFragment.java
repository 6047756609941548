/*
 * Second login step: the user types a 4-character PIN, which is sent with the ID number from the
 * previous screen to the account manager's authenticatePin. The ID travels in the fragment
 * arguments under "zaId". The PIN field, the loading button and the error box are wired in
 * onActivityCreated. Results arrive asynchronously through the two @Subscribe handlers. A failed
 * AuthPinResponse stops the spinner and fills the error box, while an AUTHENTICATED state change
 * moves on to "TabFragment".
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.squareup.otto.Subscribe;

public final class LoginAuthPinFragment extends DwFragment {
    EditText pinEditText;
    StandardButtonHelper buttonHelper;
    RelativeLayout errorSummaryLayout;
    TextView errorText;
    TextView summaryHeaderText;

    /**
     * Stores the ID number in the arguments, where both submit paths read it back with
     * getString("zaId"). An instance made without this factory has no arguments for them to read.
     */
    public static LoginAuthPinFragment newInstance(String id) {
        LoginAuthPinFragment fragment = new LoginAuthPinFragment();
        Bundle bundle = new Bundle();
        bundle.putString("zaId", id);
        fragment.setArguments(bundle);
        CLog.v("LoginAuthPinFragment","LoginAuthPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_auth_pin_di;
        mTitleResId = R.string.menu_auth_pin;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The soft keyboard is hidden both when the screen comes back and when it leaves, so it is
        // not left open over another screen.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        CLog.v("LoginAuthPinFragment","onAuthPinResponse " + response);
        // Runs on every response, success or failure, so the button leaves its loading state
        // before any error is shown. On success nothing else happens here, and navigation waits
        // for the AUTHENTICATED event.
        buttonHelper.setLoading(false);
        if (!response.isSuccess) {
            ErrorCodeToErrorMessage<AuthPinResponse> ecm = new ErrorCodeToErrorMessage<>("LoginAuthPinFragment");
            // Hands the response, the error box views, the code and title arrays and the
            // network_error_body fallback to ErrorCodeToErrorMessage to display.
            ecm.showError(mActivity, response, errorSummaryLayout, summaryHeaderText, errorText,
                    R.array.appserver_error_code_strings, R.string.network_error_body,R.array.appserver_error_title_strings);
        }
    }

    @Subscribe
    public void onAuthentication(AuthStateChange authChange) {
        CLog.v("LoginAuthPinFragment", "onAuthentication " + authChange);
        // Any other state change is ignored, so the PIN screen stays until authentication
        // succeeds.
        if (authChange == AuthStateChange.AUTHENTICATED) {
            mActivity.showFragment("TabFragment");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v("LoginAuthPinFragment","onActivityCreated");
        errorSummaryLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        // The shared error_summary_box layout is inflated into this screen's container and hidden.
        // errorText and summaryHeaderText are looked up inside the inflated view, not in
        // mFragmentView.
        View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(errorSummaryView);
        errorSummaryLayout.setVisibility(View.GONE);
        errorText = (TextView) errorSummaryView.findViewById(R.id.errorSummaryTextView);
        summaryHeaderText = (TextView) errorSummaryView.findViewById(R.id.summaryHeaderText);
        pinEditText = (EditText)mFragmentView.findViewById(R.id.loginPinEditText);

        buttonHelper = new StandardButtonHelper(mFragmentView, R.id.loginAuthPinLayout, R.id.loginAuthPinText, R.id.loginAuthPinProgress);
        // Stays disabled until the watcher below sees exactly four characters.
        buttonHelper.setEnabled(false);

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorSummaryLayout.setVisibility(View.GONE);
                // Only exactly four characters enable submit: "123" and "12345" both leave it
                // disabled. Any edit also hides an earlier error box.
                if (s.length() == 4) {
                    buttonHelper.setEnabled(true);
                } else {
                    buttonHelper.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Done when the PIN is complete. It sends the same request
                // as the button click.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // The enabled state carries the four-character rule, so Done on a short PIN
                    // falls through to return false.
                    if (buttonHelper.isEnabled()) {
                        String pin = pinEditText.getText().toString();
                        String zaid = getArguments().getString("zaId");
                        AuthPinRequest request = new AuthPinRequest(pin).withZaId(zaid);
                        // The second argument is null here; the outcome arrives only through the
                        // @Subscribe handlers above.
                        mActivity.getModel().getAccountManager().authenticatePin(request,null);
                        buttonHelper.setLoading(true);
                        return true;
                    }
                }

                return false;
            }
        });

        buttonHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the same request as the Done path. setLoading(true) stays on until
                // onAuthPinResponse clears it.
                String pin = pinEditText.getText().toString();
                String zaid = getArguments().getString("zaId");
                AuthPinRequest request = new AuthPinRequest(pin).withZaId(zaid);
                mActivity.getModel().getAccountManager().authenticatePin(request,null);
                buttonHelper.setLoading(true);
            }
        });
    }
}
