/*
 * Shows the screen reached after a tag link completes. One button leads to the dashboard and the
 * other to the vehicles list, and back press is also routed to the dashboard. An installation
 * animation is loaded from marketing material, and every resume asks the vehicle tags manager to
 * pull vehicles with no delay.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.service.CLog;

public class LinkTagSuccessFragment extends DwFragment {

    public static String TAG = "LinkTagSuccessFragment";

    public static LinkTagSuccessFragment newInstance() {
        LinkTagSuccessFragment fragment = new LinkTagSuccessFragment();
        CLog.v(TAG, "LinkTagSuccessFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_link_tag_success;
        mTitleResId = R.string.menu_link_tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mFragmentView is only used after super.onActivityCreated, which these lookups rely on
        // having set it.
        mFragmentView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment("DashboardFragment");
            }
        });

        mFragmentView.findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment(VehiclesFragment.TAG);
            }
        });

        displaySuccessImage();
    }

    public void displaySuccessImage() {
        WebView tagInstallGif = (WebView)mFragmentView.findViewById(R.id.link_tag_success);
        // When the material or its url is null, the WebView stays empty and only an error is
        // logged.
        MarketingMaterial material = mMarketing.resolve("TAG_INSTALLATION_GIF_LINK");
        if (material != null && material.url != null) {
            tagInstallGif.loadUrl(material.url);
        }else{
            CLog.e(TAG, "Missing TAG_INSTALLATION_GIF_LINK");
        }
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        mActivity.showFragment("DashboardFragment");
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on each resume rather than once, so returning to this screen triggers another
        // immediate pull.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
}
