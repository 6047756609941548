/*
 * Shows an error screen offering to retry fetching the remote company configuration or to quit. A
 * retry shows the loading indicator, disables the retry button and asks the client config
 * manager's REMOTE_COMPANY_CONFIG provider to fetch. Success moves to the welcome screen,
 * optionally after a warning dialog; failure re-enables the retry button and shows an error
 * dialog. The quit link and the back key both finish the activity.
 */
package com.talvario.drivewell.app;

import android.text.Html;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;

public class MobileConfigErrorScreenFragment extends DwRxFragment {
    public static final String TAG = "MobileConfigErrorScreenFragment";

    public static MobileConfigErrorScreenFragment newInstance() {
        MobileConfigErrorScreenFragment frag = new MobileConfigErrorScreenFragment();
        return frag;
    }

    public MobileConfigErrorScreenFragment() {
        mTitleResId = R.string.mobile_config_screen_title;
        mLayoutResId = R.layout.fragment_mobile_config_error;
        // The loading widget is enabled because a retry shows the loading indicator.
        mHasLoadingWidget = true;
    }

    @Override
    protected void configureUI() {
        super.configureUI();

        // add listeners for UI actions
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setOnClickListener(v -> onFetchAgain());
        TextView exitBut = (TextView) mFragmentView.findViewById(R.id.but_cancel_fetch_config);
        exitBut.setOnClickListener(v -> onCancelExit());
        // The quit link text comes from an HTML string resource, so it is rendered through
        // Html.fromHtml.
        exitBut.setText(Html.fromHtml(getString(R.string.mobile_config_screen_quit_link)));

        setLoadingDialogTitle(R.string.fetching_config_loading_label);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Don't go back
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    protected void onFetchAgain() {
        showLoadingIndicator();
        // Disabling the button blocks a second fetch while one is running; onError re-enables it,
        // and on success the screen is replaced.
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setEnabled(false);

        DwApplication.mClientConfigManager
                .getProvider(ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration(
                    configuration -> onFetchSuccess(configuration),
                    e -> onError(e)
            );
    }

    protected void onFetchSuccess(ClientConfiguration newConfig) {
        stopLoadingIndicator();
        // A boolean resource decides whether to show the deauthorization dialog before moving on.
        if (getResources().getBoolean(R.bool.authStateChangeWarning)) {
            mActivity.showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
        }
        mActivity.showFragment("WelcomeFragment");
    }

    protected void onCancelExit() {
        stopLoadingIndicator();
        mActivity.finish();
    }

    /**
     * Returning true marks the back press as handled after finishing the activity.
     */
    @Override
    public boolean onBackPressed() {
        mActivity.finish();
        return true;
    }

    /**
     * Leaves the screen ready for another retry.
     */
    protected void onError(Throwable e) {
        stopLoadingIndicator();
        mFragmentView.findViewById(R.id.but_retry_fetch_config).setEnabled(true);
        errorAcknowledgeDialog(getString(R.string.fetching_config_error_dialog_title),
                getString(R.string.fetching_config_error_message),
                getString(R.string.fetching_config_error_dialog_ok_btn));
    }
}
