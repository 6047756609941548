/*
 * Shows HTML in a WebView inside a dialog and, as that WebView's client, decides where tapped
 * links go. buildWebView inflates the layout and loads the HTML through setHtml, which also
 * registers this object as the client. showWebView then puts the layout in a new Dialog kept in
 * mDialog. A tapped link closes the dialog and goes either to the app's own link handler, for the
 * app URL scheme, or to an external browser. For one target in one package, handleLmPromo adds an
 * email form that updates the profile. resetDialog later cancels that dialog and reopens the same
 * target. mDialog, mCloseButton and emailButton are shared across calls, so buildWebView has to
 * run before showWebView and handleLmPromo.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.EmailUtils;

public class DwWebViewClient extends WebViewClient {
    DwApp mApp;
    Dialog mDialog;
    Button mCloseButton;
    StandardButtonHelper emailButton;

    String TAG = "DwWebViewClient";

    public DwWebViewClient(DwApp activity) {
        mApp = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        //Close Dialog
        if (mDialog != null) {
            // Any tapped link closes the current dialog before being routed.
            mDialog.dismiss();
        }

        //Check for malformed URL and fix
        if (url.startsWith("http://" + mApp.getString(R.string.drivewell_url_scheme).toLowerCase())) {
            url = url.replace(
                    "http://" + mApp.getString(R.string.drivewell_url_scheme).toLowerCase(),
                    mApp.getString(R.string.drivewell_url_scheme).toLowerCase() + "://");
        }

        // If internal app link go to correct view
        if (url.startsWith(mApp.getString(R.string.drivewell_url_scheme).toLowerCase())) {
            // Links in the app's own scheme go to DwApp's handler instead of leaving the app.
            mApp.handleLink(Uri.parse(url));

        } else {

            //Open link in WebBrowser if external link
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mApp.startActivity(browserIntent);
        }

        // Returning true tells the WebView the URL was handled here, so the WebView itself never
        // navigates away from the dialog content.
        return true;
    }

    public View buildWebView(String html) {
        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so showWebView can add the layout to a dialog.
        View alertLayout = inflater.inflate(R.layout.fragment_dialog_web_view, null);
        setHtml(alertLayout, html);
        mCloseButton = (Button) alertLayout.findViewById(R.id.dialogCloseButton);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDialog is only created in showWebView, so this listener needs showWebView to
                // have run before the tap. handleLmPromo replaces this listener.
                mDialog.dismiss();
            }
        });
        return alertLayout;
    }

    public void showWebView(View alertLayout, String target) {

        // A view can have only one parent, so a layout reused from an earlier dialog is detached
        // first; otherwise setContentView would throw.
        if (alertLayout.getParent() != null) {
            ((ViewGroup) alertLayout.getParent()).removeView(alertLayout);
        }
        // Each call creates a fresh dialog, and mDialog refers only to the latest one.
        mDialog = new Dialog(mApp);

        //Analytics
        if (target != null && target.equals("TARGET_VIEW_PROMO_CODE") && mApp.getPackageName().equals("com.example.auto.tbyb")) {
            // Only the promo-code target in one specific package logs the open event and gets the
            // email form.
            DwApplication.AppAnalyticsSingleton.sendAnalyticsResolved(
                    mApp.getResources().getString(R.string.analytics_dashboard),
                    mApp.getResources().getString(R.string.analytics_action_dashboard_promo_dialog_open),
                    mApp.getResources().getString(R.string.analytics_actionlabel_action),
                    0
            );

            //Setup custom email input
            handleLmPromo(alertLayout);
        }

        // The feature is requested before setContentView, as Android requires.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(alertLayout);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        mDialog.show();
    }

    public void handleLmPromo(View alertLayout) {

        //Get latest profile data
        mApp.getModel().getAccountManager().loadProfile();

        //Display email input depending if user has already input their email
        final LinearLayout emailInputForm = (LinearLayout) alertLayout.findViewById(R.id.lm_email_input);
        // The email form controls sit inside alertLayout, so this needs the same layout that
        // showWebView is about to display.
        final EditText emailView = (EditText) alertLayout.findViewById(R.id.dialogEmailEditText);

        emailButton = new StandardButtonHelper(
                alertLayout,
                R.id.lm_email_button,
                R.id.standardButtonText,
                R.id.standardButtonLoading);

        // The stored flag defaults to false, so the email form is shown unless the preference has
        // been set to true.
        SharedPreferences pref = mApp.getSharedPreferences();
        boolean isEmailSet = pref.getBoolean("PREF_USER_SET_EMAIL", false);
        if (!isEmailSet) {
            emailInputForm.setVisibility(View.VISIBLE);
        } else {
            emailInputForm.setVisibility(View.GONE);
        }

        //Send email to update profile
        emailButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The spinner starts at once. It stops on an invalid address or on a failed push,
                // where a 400 shows the invalid-address error and any other failure the generic
                // one. Nothing here stops it after a successful push; resetDialog is the method
                // that clears it.
                emailButton.setLoading(true);
                String em = emailView.getText().toString().trim();
                if (!EmailUtils.isValidEmail(em)){
                    emailView.setError(mApp.getString(R.string.dash_email_dialog_invalid));
                    emailButton.setLoading(false);
                    return;
                }
                // With no loaded profile, no request is sent.
                if (mApp.mProfile != null){
                    mApp.mProfile.email = em;
                    mApp.getModel().getAccountManager().pushProfile(mApp.mProfile, new NetworkCallback<Profile>() {
                        @Override
                        public void post(Profile response) {
                            if (!response.isSuccess) {
                                emailButton.setLoading(false);
                                if (response.httpCode == 400) {
                                    emailView.setError(mApp.getString(R.string.dash_email_dialog_invalid));
                                } else {
                                    emailView.setError(mApp.getString(R.string.dash_email_dialog_failure));
                                }
                            }
                        }
                    });
                }

            }
        });

        // Replaces the close listener from buildWebView so that closing the promo dialog is also
        // logged.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Log close connect button
                DwApplication.AppAnalyticsSingleton.sendAnalyticsResolved(
                        mApp.getResources().getString(R.string.analytics_dashboard),
                        mApp.getResources().getString(R.string.analytics_action_dashboard_promo_dialog_close),
                        mApp.getResources().getString(R.string.analytics_actionlabel_action),
                        0
                );
                mDialog.dismiss();
            }
        });
    }

    public void resetDialog(){
        // Acts only while a dialog is showing and the promo form has been set up. It clears the
        // spinner, cancels the dialog and asks the app to show the promo target again.
        if (mDialog != null && mDialog.isShowing()) {
            if (emailButton != null) {
                emailButton.setLoading(false);

                mDialog.cancel();
                mApp.showTargetView("TARGET_VIEW_PROMO_CODE");
            }
        }
    }

    public void setHtml(View alertLayout, String html) {
        WebView view = (WebView) alertLayout.findViewById(R.id.dialogWebView);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        // Whether JavaScript runs is taken from a boolean resource.
        view.getSettings().setJavaScriptEnabled(mApp.getResources().getBoolean(R.bool.javaScriptEnabled));
        // Registers this object so that link taps reach shouldOverrideUrlLoading.
        view.setWebViewClient(this);

        //Parse HTML to include assets
        if (html != null) {

            // Only on API 19 through 22, app-scheme links are turned into an http form, which
            // shouldOverrideUrlLoading turns back.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                if(html.contains(mApp.getString(R.string.drivewell_url_scheme) + "://")){
                    html = html.replace(mApp.getString(R.string.drivewell_url_scheme) + "://", "http://" + mApp.getString(R.string.drivewell_url_scheme));
                }
            }

            //Append base url to assets
            if (html.contains("<img")) {
                int srcIndex;
                int imgIndex;
                int stopPos = 0;

                // Walks each img tag in turn. A src value with no "/" gets the assets folder
                // prefixed, so src="logo.png" becomes the folder plus "logo.png", while
                // src="img/a.png" is left unchanged. The loop stops when no further tag, src
                // attribute or closing quote is found.
                while (stopPos != -1){
                    imgIndex = html.indexOf("<img", stopPos);
                    if(imgIndex == -1) break;
                    srcIndex = html.indexOf("src=\"", imgIndex);
                    if (srcIndex == -1) break;
                    stopPos = html.indexOf("\"", srcIndex + 6);
                    if (stopPos == -1) break;
                    String subString = html.substring(srcIndex, stopPos);
                    if (!subString.contains("/")) {
                        html = html.substring(0, srcIndex)
                                + html.substring(srcIndex).replaceFirst("src=\"", "src=\"" + mApp.getString(R.string.webview_assets_folder));
                    }
                }
            }
            // The result is loaded as UTF-8 HTML with an empty base URL and no history URL. A null
            // html leaves the WebView unloaded.
            view.loadDataWithBaseURL("", html, "text/html; charset=utf-8", "UTF-8", "");

        }
    }
}
