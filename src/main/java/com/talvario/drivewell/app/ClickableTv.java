/*
 * Builds one styled text row for the registration screen and adds it to the header or footer
 * button strip of the given fragment view. The constructor inflates the row and sets its text,
 * then dispatches on the FieldType named by valueKey to a setup method that applies a style, the
 * default font and, depending on the type, a click action. The whyEmail and returningUser setups
 * can set mShouldHideWithFaceook, which the constructor reads afterwards to decide whether the row
 * is attached at all. Profile data and the popup text both come from the passed registration
 * fragment.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.Profile;

public class ClickableTv {

    Profile profile;

    MarketingMaterial mWhyEmailMaterial;
    Typeface mDefaultTypeface;
    private TextView mTv;
    Context mContext;
    RegistrationFragment mRegistrationFragment;
    EmailField mEmailField;
    String mUrl;
    /**
     * The caller's request to hide this row in the Facebook case; it has no effect alone and is
     * only consulted by the whyEmail and returningUser setups.
     */
    private boolean mHideWithFacebook;
    /**
     * The computed hide decision: starts false and is only changed during the FieldType dispatch,
     * before the row is added.
     */
    private boolean mShouldHideWithFaceook = false;


    /**
     * Preconditions: registrationFragment and its helper and marketing manager must be non-null,
     * valueKey must match a FieldType constant name exactly, and fragmentView must contain both
     * button strips.
     */
    public ClickableTv(String valueKey, int valueRes, String value, String url, boolean isFooter, boolean hideWithFacebook, Context context, RegistrationFragment registrationFragment, EmailField emailField, LayoutInflater layoutInflater, View fragmentView) {
        mContext = context;
        mRegistrationFragment = registrationFragment;
        mEmailField = emailField;
        mUrl = url;
        mHideWithFacebook = hideWithFacebook;
        profile = registrationFragment.registrationHelper.p;
        // May resolve to null; whyEmailClick then attaches no click listener, so the row is still
        // shown but tapping does nothing.
        mWhyEmailMaterial = registrationFragment.mMarketing.resolve("REGISTER_EMAIL_INFO_POPUP");
        mDefaultTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.default_font));
        // Inflated with no parent so the row can be added to either strip later; with a null
        // parent the root's own layout_ attributes from the XML are not applied.
        RelativeLayout clickableTvRow = (RelativeLayout) layoutInflater.inflate(
                R.layout.clickable_tv, null, false);
        mTv = (TextView) clickableTvRow.findViewById(R.id.tvClickable);
        // A resource id of 0 means no resource was given, so the literal value is used instead.
        if (valueRes != 0) {
            mTv.setText(valueRes);
        } else {
            mTv.setText(value);
        }

        // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name; for
        // example "webLink" selects webLink but "WEBLINK" throws.
        FieldType valTag = FieldType.valueOf(valueKey);
        // Must run before the add step below, because the setup methods are where the hide flag is
        // set.
        switch (valTag) {
            case whyEmail:
                whyEmailClick();
                break;
            case returningUser:
                returningUserClick();
                break;
            case webLink:
                webLinkClick();
                break;
            case nonClickable:
                nonClickableLink();
                break;
        }
        LinearLayout registrationHeadButtonsLL = (LinearLayout) fragmentView.findViewById(R.id.register_button_header);
        LinearLayout registrationFooterButtonsLL = (LinearLayout) fragmentView.findViewById(R.id.register_button_footer);
        // A hidden row is still fully built and getTv still returns its TextView; it is just never
        // placed in either strip.
        if (!mShouldHideWithFaceook) {
            if (isFooter) {
                registrationFooterButtonsLL.addView(clickableTvRow);
            } else {
                registrationHeadButtonsLL.addView(clickableTvRow);
            }
        }

    }

    public TextView getTv() {
        return mTv;
    }

    private void whyEmailClick() {
        // The single-argument setTextAppearance exists only from API 23, so older devices use the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT >= 23) {
            mTv.setTextAppearance(R.style.whyEmailTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.whyEmailTv);
        }
        // The typeface is set after the style so the default font takes precedence over any font
        // the style defines.
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        if (mWhyEmailMaterial != null && mWhyEmailMaterial.text != null) {
            mTv.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mRegistrationFragment.mAnalyticsTitle, mRegistrationFragment.getString(R.string.analytics_action_reg1_why_email));
                                           mRegistrationFragment.mActivity.showDialog(mRegistrationFragment.getString(R.string.registerHelpTitle), mWhyEmailMaterial.text, true, false);
                                       }
                                   }

            );
        }
        // Hiding needs both a non-empty saved email and the caller's request; an email whose
        // string form is "" keeps the row visible.
        if (profile != null && profile.email != null && !profile.email.toString().equals("")) {
            if (mHideWithFacebook) {
                mShouldHideWithFaceook = true;
            }
        }
    }

    private void returningUserClick() {
        if (Build.VERSION.SDK_INT >= 23) {
            mTv.setTextAppearance(R.style.returningUserTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.returningUserTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        mTv.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       if (mEmailField == null) {
                                           mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
                                       } else {
                                           mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance(mEmailField.mEmailEditText.getText().toString().trim()));
                                       }
                                   }
                               }

        );
        // With a Facebook token the hide flag follows the caller's choice; without one it stays
        // false and the row is shown.
        if (profile.facebookToken != null) {
            mShouldHideWithFaceook = mHideWithFacebook;

        }
    }

    private void webLinkClick() {

        if (Build.VERSION.SDK_INT >= 23) {
            mTv.setTextAppearance(R.style.webLinkTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.webLinkTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        mTv.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       // A null or empty URL makes the tap do nothing; otherwise
                                       // an ACTION_VIEW intent lets the system choose an app to
                                       // open the address.
                                       if (mUrl != null && !mUrl.equals("")) {
                                           Intent i = new Intent(Intent.ACTION_VIEW);
                                           i.setData(Uri.parse(mUrl));
                                           mContext.startActivity(i);
                                       }
                                   }
                               }

        );
    }

    /**
     * Style and font only; no listener is set, so taps on this row have no effect.
     */
    private void nonClickableLink() {
        if (Build.VERSION.SDK_INT >= 23) {
            mTv.setTextAppearance(R.style.nonClickableTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.nonClickableTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
    }

    /**
     * Constant names are the accepted values of the constructor's valueKey string.
     */
    public enum FieldType {whyEmail, webLink, nonClickable, returningUser}
}
