/*
 * Instruction screen in the tag flow. It shows the install layout under the enable-tag title and,
 * on Continue, switches the activity to the fragment registered as TabFragment.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class EnableTagV1InstallFragment extends DwFragment {

    public static String TAG = "EnableTagActivateFragment";

    public static EnableTagV1InstallFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1InstallFragment f = new EnableTagV1InstallFragment();
        CLog.v(TAG, "EnableTagInstallFragment newInstance");
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_enable_tag_v1_install;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the tag flow by naming the TabFragment tag only, with no new fragment
                // instance passed to showFragment.
                mActivity.showFragment("TabFragment");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
