/*
 * Opening screen of the tag-linking flow, which sends the user on to the next step or lets them
 * leave it. Continue checks for a network and then opens either the nickname step or the
 * registration step, depending on two boolean resources. When navigation is disabled, the screen
 * can offer a skip link, allowed by a resource flag or by the profile, plus a non-release skip. In
 * that mode Back closes the whole activity instead of popping the fragment. A help link opens the
 * contact-by-email screen with the tag-install feedback source.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;

public class EnableTagV1StartFragment extends DwFragment {

    static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static String TAG = "EnableTagV1StartFragment";

    boolean mIsNavigationDisabled;

    /**
     * The navigation flag travels in the arguments, so onActivityCreated can still read it after
     * the fragment is recreated.
     */
    public static EnableTagV1StartFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1StartFragment f = new EnableTagV1StartFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        f.setArguments(args);

        CLog.v(TAG, "EnableTagStartFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_start;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        mFragmentView.findViewById(R.id.enableTagContinue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    // Connectivity is checked up front, so the user is stopped here rather than
                    // partway through the flow.
                    if (!mModel.isNetworkAvailable()) {
                        mActivity.showDialog(R.string.network_error_title,
                            R.string.network_error_body, false);
                    } else {
                        boolean isEditable = getResources().getBoolean(R.bool.isVehicleNicknameEditable);
                        boolean useRegistrationAsNickname = getResources().getBoolean( R.bool.enableTagUseRegistrationAsNickname);
                        // If either resource is true, the nickname step comes next. With both
                        // false, that step is skipped and the registration step opens with a null
                        // second argument.
                        if (isEditable || useRegistrationAsNickname) {
                            mActivity.showFragment(EnableTagV1NicknameFragment.TAG,
                                    EnableTagV1NicknameFragment.newInstance(mIsNavigationDisabled));
                        } else {
                            mActivity.showFragment(EnableTagV1RegistrationFragment.TAG,
                                    EnableTagV1RegistrationFragment.newInstance(mIsNavigationDisabled, null));
                        }
                    }
                    }
                });
        TextView helpView = (TextView)mFragmentView.findViewById(R.id.enableTagHelp);
        // The help string is parsed as HTML, so markup in the resource shows as formatted text.
        helpView.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment",
                        ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });

        // The skip link needs navigation disabled plus either the resource flag or the profile's
        // allowTagLinkingSkip; a null profile leaves the resource flag as the only condition.
        if (mIsNavigationDisabled &&
            (getResources().getBoolean(R.bool.enableTagCanBeSkipped) || (mActivity.mProfile != null && mActivity.mProfile.allowTagLinkingSkip))) {
            // Let the user skip past this screen
            TextView tv2 = (TextView)mFragmentView.findViewById(R.id.enableTagSkip);
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This skip sets a static flag on DwApp, which lasts only as long as the
                    // process. The debug skip below writes a shared preference instead.
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                }
            });
        }

        // debug-only skip, shown when navigation is disabled
        if (mIsNavigationDisabled && !mConfig.isReleaseMode()) {
            TextView tv = (TextView)mFragmentView.findViewById(R.id.debugEnableTagSkip);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putSharedPreference("ENABLE_TAG_SKIPPED", true, TAG);
                    mActivity.showFragment("TabFragment");
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // With navigation disabled, Back finishes the activity and returns true to mark the press
        // handled; otherwise false leaves it to the default handling.
        if (mIsNavigationDisabled) {
            mActivity.finish();
            return true;
        } else {
            return false;
        }
    }

}
