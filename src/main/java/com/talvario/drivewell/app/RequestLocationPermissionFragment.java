/*
 * Asks for fine and coarse location and moves on to the tab screen once both are granted. onCreate
 * sets the layout and title. onActivityCreated wires a link that explains why the permission is
 * needed and a button that raises the system request. A refusal opens a dialog offering the app's
 * settings page, while onResume checks both permissions every time the fragment comes back to the
 * foreground.
 */
package com.talvario.drivewell.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.service.CLog;

public class RequestLocationPermissionFragment extends DwFragment {
    public static final String TAG = "RequestLocationPermissionFragment";
    View mContinueButton;
    /**
     * Prevents a second refusal dialog from stacking on top of one already shown. It is reset when
     * that dialog is cancelled.
     */
    boolean isDialogVisible = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        whyNeedPermission = (TextView) mFragmentView.findViewById(R.id.gps_permission_why);
        whyNeedPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.gps_permission_dialog_title))
                        .setMessage(String.format(getString(R.string.gps_permission_dialog_description), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the explanation. Nothing else depends on
                                // it.
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        mContinueButton = mFragmentView.findViewById(R.id.gps_permission_continue);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue asks for location. Once granted, onResume goes on to the tabs; a refusal
                // offers the app's settings page.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location as listed in the request, is checked. An empty
        // result array, such as an interrupted request, shows nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            displayAppSettings();
        }
    }

    public static RequestLocationPermissionFragment newInstance() {
        RequestLocationPermissionFragment instance = new RequestLocationPermissionFragment();
        CLog.v(TAG, "RequestLocationPermissionFragment newInstance");
        return instance;
    }

    TextView whyNeedPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTitle = getString(R.string.analytics_gps_permission);
        // These fields are set in onCreate, before onActivityCreated looks up views in
        // mFragmentView.
        mLayoutResId = R.layout.gps_permission_fragment;
        mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        CLog.v(TAG, "onResume()");

        // Both permissions must be held. If only one is granted, the screen stays put until the
        // user grants the other or returns from settings.
        if ((ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                )
                && (ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {

            mActivity.showFragment("TabFragment");
        }
    }
    private void displayAppSettings() {

        if (!isDialogVisible) {
            isDialogVisible = true;
            new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.gps_permission_you_denied))
                    .setMessage(String.format(getString(R.string.gps_permission_you_denied_description), getString(R.string.app_name)))
                    .setPositiveButton(getString(R.string.gps_permission_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // start the app settings page
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI opens this app's own details page, where the
                            // permission can be turned on.
                            i.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            startActivity(i);
                            // cancel() fires the cancel listener below, which clears
                            // isDialogVisible. A back-press cancels the same way.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isDialogVisible = false;
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }
}
