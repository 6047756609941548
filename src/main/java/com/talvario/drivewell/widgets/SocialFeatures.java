/*
 * Connects a DwApp activity to Facebook for login, app invites, invite links and analytics events.
 * onCreate creates the callback manager and, when Facebook is enabled, starts the SDK and
 * registers the login callback. The host must forward onActivityResult so that login and invite
 * dialog results reach those callbacks. Login success may fetch the user's email through the Graph
 * API, then preregisters the Facebook token, which leads to either the registration fragment or a
 * token authentication. onStart checks for an invite and then joins the event bus until onStop,
 * and invite secrets found before sign-in wait in shared preferences until a later check finds the
 * user authenticated.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import bolts.AppLinks;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.RegistrationFragment;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthPinRequest;
import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.FriendFacebookText;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.PreregisterRequest;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.service.CLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialFeatures  {
    public static final String TAG = "SocialFeatures";
    /**
     * Host activity, used as the Context and for authentication checks, model access, intents and
     * fragment navigation.
     */
    protected DwApp context;
    /**
     * Null until onCreate runs, so onActivityResult, showInviteDialog and getCallbackManager
     * depend on onCreate having been called first.
     */
    protected CallbackManager mCallbackManager;
    /**
     * Used both as the shared preferences file name and as the key of the one saved invite secret
     * inside it.
     */
    protected final String SAVED_INVITE = "SAVED_INVITE";

    public SocialFeatures(final DwApp context) {
        this.context = context;
    }

    /**
     * The callback manager is created even when Facebook is disabled, so a forwarded
     * onActivityResult still has a manager to call.
     */
    public void onCreate() {
        mCallbackManager = CallbackManager.Factory.create();

        if (context.isFacebookEnabled()) {
            FacebookSdk.sdkInitialize(context);
            setUpCustomLoginWithFacebook();
        }
    }

    /**
     * Looks for an invite in this order: a saved secret once the user is authenticated, then the
     * inbound app link URL, then deferred deep link data. A saved secret while signed out with no
     * inbound URL falls through to the deferred fetch.
     */
    public void checkAppInvite() {
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(context, context.getIntent());

        if (context.isAuthenticated() && loadSavedInvite() != null) {
            CLog.v(TAG, "found saved invite " + loadSavedInvite());
            acceptInvite(loadSavedInvite());
            // Clearing the secret after accepting stops a later onStart from accepting the same
            // invite again.
            setSavedInvite(null);

        } else if (targetUrl != null) {
            // The query parameter name comes from a string resource, and a URL without that
            // parameter is ignored.
            String inviteSecret = targetUrl.getQueryParameter(context.getString(R.string.invite_secret));
            if (inviteSecret != null) {
                CLog.v(TAG, "Found invite secret " + inviteSecret);
                if (context.isAuthenticated()) {
                    acceptInvite(inviteSecret);
                } else {
                    // A signed-out user cannot accept yet, so the secret is kept for a
                    // checkAppInvite call after authentication.
                    setSavedInvite(inviteSecret);
                }
            }
        }  else { // deferred deep linking
            // The fetch is asynchronous, so the handler runs later and applies the same rule:
            // accept when authenticated, otherwise save.
            AppLinkData.fetchDeferredAppLinkData(context,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData == null || appLinkData.getRefererData() == null) {
                                CLog.w(TAG, "fetchDeferredAppLinkData: appLinkData=" + appLinkData);
                                return;
                            }
                            // The referrer data is a Bundle, and getString returns null when the
                            // key is absent, which the check below turns into an early return.
                            String inviteSecret = appLinkData.getRefererData().getString(context.getString(R.string.invite_secret));
                            if (inviteSecret == null) {
                                CLog.w(TAG, "fetchDeferredAppLinkData: invite secret is null, appLinkData=" + appLinkData);
                                return;
                            }
                            if (inviteSecret != null) {
                                CLog.v(TAG, "onDeferred Found invite secret " + inviteSecret);
                                if (context.isAuthenticated()) {
                                    acceptInvite(inviteSecret);
                                } else {
                                    setSavedInvite(inviteSecret);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The host activity must forward its results here, or neither the login callback nor the
     * invite dialog callback is ever called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the Facebook login screen with profile, friends and email read permissions; the
     * outcome arrives through onActivityResult at the callback registered in
     * setUpCustomLoginWithFacebook.
     */
    public void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList(
                "public_profile",
                "user_friends", "email"
                ));
    }

    /**
     * Registers on the LoginManager singleton; it is called from onCreate and again after
     * deregistration so that a new login is handled.
     */
    public void setUpCustomLoginWithFacebook() {
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                CLog.v(TAG, "Logged in with Facebook");

                // When the user declined the email permission, the Graph request is skipped and
                // preregistration goes ahead with a null email.
                if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
                   CLog.w(TAG, "user denied email permission");
                   preregister(loginResult, null);
                } else {
                    // track user's email
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    CLog.i(TAG, response.toString());

                                    // A null object means the Graph call returned no data, so the
                                    // user sees an error toast and goes back to the welcome
                                    // fragment instead of preregistering.
                                    if (object == null) {
                                        CLog.e(TAG, "onCompleted received null object");
                                        Toast.makeText(context, R.string.appserver_error_code_6, Toast.LENGTH_LONG).show();
                                        context.showFragment("WelcomeFragment");
                                    } else {
                                        // Stays null when the field is missing or cannot be read,
                                        // so preregister then keeps whatever email the server
                                        // profile has.
                                        String email = null;
                                        if (object.has("email")) {
                                            try {
                                                email = object.getString("email");
                                            } catch (JSONException e) {
                                                CLog.e(TAG, "error extracting email", e);
                                            }
                                        }
                                        preregister(loginResult, email);
                                    }
                                }
                            });
                    // Asks the Graph API only for the email field.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    // Runs asynchronously, so preregister is called later from onCompleted and not
                    // from this method.
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {
                CLog.v(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                CLog.e(TAG, "Facebook login failed: " + exception.toString());
            }
        });
    }

    /**
     * Sends the login token to the account manager. Success opens the registration fragment with a
     * profile, an already-registered error authenticates with the same token instead, and any
     * other response is only logged.
     */
    private void preregister(final LoginResult loginResult, final String email) {
        PreregisterRequest preregisterRequest = new PreregisterRequest();
        preregisterRequest.facebookToken = loginResult.getAccessToken().getToken();

        context.getModel().getAccountManager().preregister(preregisterRequest, new NetworkCallback<PreregisterResponse>() {
            @Override
            public void post(PreregisterResponse response) {
                if (response.isSuccess) {
                    Profile profile = response.profile;
                    // The server may send no profile, so an empty one is created so that the
                    // registration fragment still receives a profile.
                    if (profile == null) {
                        profile = new Profile();
                    }
                    // Stores the current access token on the profile so the registration step
                    // carries the Facebook token.
                    profile.facebookToken = AccessToken.getCurrentAccessToken().getToken();
                    // Only a Graph-provided email overrides the server's email; a null email
                    // leaves it as sent.
                    if (email != null) {
                        profile.email = email;
                    }
                    Bundle args = new Bundle();
                    args.putParcelable(ARG_PROFILE, profile);
                    context.showFragment(RegistrationFragment.TAG, args);
                } else if (response.errorResult != null && response.errorResult.errorCode == AppServerErrorCode.ALREADY_REGISTERED) {
                    // An existing account is authenticated with the Facebook token rather than
                    // registered again, and a failed authentication is only logged.
                    AuthPinRequest authPinRequest = new AuthPinRequest().withFacebookToken(loginResult.getAccessToken().getToken());
                    context.getModel().getAccountManager().authenticatePin(authPinRequest, new NetworkCallback<AuthPinResponse>() {
                        @Override
                        public void post(AuthPinResponse response) {
                            if (!response.isSuccess) {
                                CLog.e(TAG, "Failed to authenticatePin with Facebook token");
                            }
                        }
                    });
                } else {
                    CLog.e(TAG, "Bad response from server " + response);
                }
            }
        });
    }

    /**
     * Returns true when there is no access token, so a user who is not logged in is treated like
     * one who declined user_friends.
     */
    public boolean isFriendsPermissionDenied() {
        if (isFacebookLoggedIn()) {
            return AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("user_friends");
        }
        return true;
    }

    /**
     * The presence of a current access token is the only test of being logged in.
     */
    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void activateApp() {
        // Reports app activation to Facebook app events for the whole application.
        AppEventsLogger.activateApp(context.getApplication());
    }

    /**
     * Stays empty until onFriendFacebookText stores a link, and while it is empty showInviteDialog
     * never opens the dialog.
     */
    protected String app_url = "";   /* url for installing the app */
    protected String app_image_url = "";  /* url for the image shown with the invite */

    public void showInviteDialog() {
        // Needs both a dialog that can be shown and a known app URL; otherwise the user sees a
        // toast and the invite text is requested again.
        if (AppInviteDialog.canShow() && app_url.length() > 0) {

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(app_url)
                    .setPreviewImageUrl(app_image_url)
                    .build();
            AppInviteDialog appInviteDialog = new AppInviteDialog(context);
            // The result comes back through the shared callback manager, and only a successful
            // invite is logged to analytics.
            appInviteDialog.registerCallback(
                    mCallbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            DwApplication.AppAnalyticsSingleton.logResultAnalytics(R.string.analytics_invite, R.string.analytics_action_invite_facebook_contact);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });
            appInviteDialog.show(content);
        } else {
            Toast.makeText(context, context.getString(R.string.facebook_unavailable), Toast.LENGTH_LONG).show();
            // Requests the friend Facebook text again; onFriendFacebookText is the bus handler
            // that stores its link and picture.
            context.getModel().getFriendManager().pullFriendFacebookText(null);
        }
    }

    @Subscribe
    public void onFriendFacebookText(FriendFacebookText facebookText) {
        if (facebookText.link != null) {
            app_url = facebookText.link;
        }
        if (facebookText.picture != null) {
            app_image_url = facebookText.picture;
        }
    }

    @Subscribe
    public void onAuthentication(AuthStateChange change) {
        if (change == AuthStateChange.AUTHENTICATED) {
            if (context.isFacebookInviteFriendsEnabled()) {
                context.getModel().getFriendManager().pullFriendFacebookText(null);
            }
            updateEmail();
        } else if (change == AuthStateChange.DEREGISTERED) {
            if (isFacebookLoggedIn()) {
                facebookLogout();
            }
            setUpCustomLoginWithFacebook();
        }
    }

    /**
     * Chains three asynchronous steps: a Graph email request, a profile load, then a profile push
     * with the new email. It runs only when the account has no email, a Facebook token exists and
     * the email permission was not declined.
     */
    private void updateEmail() {
        if (context.getModel().getAccountManager().getUserEmail() == null) {
            if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getDeclinedPermissions() != null) {
                if (!AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
                    // track user's email
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    CLog.d(TAG, "updateEmail");
                                    if (object != null && object.has("email")) {
                                        try {
                                            final String email = object.getString("email");
                                            // The email is captured as a final local so the later
                                            // profile callback can set it before pushing the
                                            // profile.
                                            context.getModel().getAccountManager().loadProfile(new Callback<Profile>() {
                                                @Override
                                                public void post(Profile profile) {
                                                    profile.email = email;
                                                    context.getModel().getAccountManager().pushProfile(profile, null);
                                                }
                                            });
                                        } catch (JSONException e) {
                                            CLog.e(TAG, "error extracting email", e);
                                        }
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        }
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    public void onStop() {
        // Unregisters from the bus, so no @Subscribe handler here runs between onStop and the next
        // onStart.
        BusProvider.getInstance().unregister(this);
    }


    public void onStart() {
        // The invite check runs before bus registration, so any bus events it causes are not
        // delivered to this object.
        checkAppInvite();
        BusProvider.getInstance().register(this);
    }

    public CallbackManager getCallbackManager() {
        // Returns null if onCreate has not run yet.
        return mCallbackManager;
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse registerResponse) {
        CLog.v(TAG, "onRegisterResponse " + registerResponse);
        // Only a successful registration is reported to Facebook as a completed registration
        // event.
        if (registerResponse.isSuccess) {
            AppEventsLogger.newLogger(context).logEvent("FBSDKAppEventNameCompletedRegistration");
        }
    }

    /**
     * Key of the profile Parcelable in the arguments passed to RegistrationFragment.
     */
    protected static final String ARG_PROFILE = "profile";

    public void setSavedInvite(String inviteSecret) {
        // A null secret removes the stored entry, as checkAppInvite does after accepting, and
        // apply writes the change to disk in the background.
        context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE).edit().putString(SAVED_INVITE, inviteSecret).apply();
    }

    public String loadSavedInvite() {
        // Returns null when no invite has been saved.
        return context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE).getString(SAVED_INVITE, null);
    }

    public void acceptInvite(String inviteSecret) {
        // Logs the acceptance to analytics first, then sends the secret to the friend manager
        // without a callback.
        DwApplication.AppAnalyticsSingleton.logResultAnalytics(R.string.analytics_invite, R.string.analytics_action_accepted_facebook_invite);
        context.getModel().getFriendManager().pushAcceptFriendInvite(inviteSecret, null);
    }
}
