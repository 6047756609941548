/*
 * Shows the contest information screen by wrapping the DRIVE_WELL_AND_WIN marketing text in html
 * tags and loading it into a WebView each time the fragment resumes.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.DwWebViewClient;

public class ContestInfoFragment extends DwFragment {
    public static final String TAG = "ContestInfoFragment";

    public static ContestInfoFragment newInstance() {
        ContestInfoFragment f = new ContestInfoFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_contest_info;
        mTitleResId = R.string.menu_contest_info;

    }

    @Override
    public void onResume() {
        super.onResume();

        String html = "<html>" + mMarketing.resolve("DRIVE_WELL_AND_WIN").text + "</html>";

        WebView web = (WebView) mActivity.findViewById(R.id.contestInfoWebView);
        web.setWebViewClient(new DwWebViewClient(mActivity));
        // The asset base URL lets relative references in the text resolve against the app's
        // bundled assets; navigation is routed through DwWebViewClient.
        web.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

}
