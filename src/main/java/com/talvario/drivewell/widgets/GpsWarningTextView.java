/*
 * Shows a tappable warning when location permission is missing or a location provider is off, and
 * hides itself otherwise. refresh() runs the checks on a background AsyncTask and applies the
 * result on the UI thread, but only while the DwApp reports itself in the foreground. A tap opens
 * either the system location settings or the runtime permission prompt, depending on whether both
 * location permissions are already granted.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.service.CLog;

public class GpsWarningTextView extends TextView implements View.OnClickListener {
    public static final String TAG = "GpsWarningTextView";

    final DwApp mActivity;

    final LocationManager mLocationManager;

    public GpsWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp)context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Each call starts a new task on the shared thread pool, so several refreshes can run at once,
     * and whichever finishes last sets the view.
     */
    public void refresh() {
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * The flags start true and only failed checks clear them. They are written in
         * doInBackground and read in onPostExecute, and AsyncTask makes the writes visible to the
         * UI thread.
         */
        boolean gpsPermissionOK = true;
        boolean netlocOK = true;
        boolean gpsOK = true;

        @Override
        protected Void doInBackground(Void... params) {
            if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsPermissionOK = false;
            }

            if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gpsPermissionOK = false;
            }

            if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                netlocOK = false;
            }

            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsOK = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When the app is not in the foreground, the view is left as it was. Warnings go in
            // priority order: permission, then GPS, then network location. For example, with
            // permissions granted and both providers off, only the GPS warning shows. The strings
            // are parsed as HTML, so the resources may contain markup.
            final boolean inForeground = mActivity.isForeground();
            if (inForeground) {
                if (!gpsPermissionOK) {
                    setText(Html.fromHtml(mActivity.getString(R.string.dashGpsPermissionWarning)));
                    setVisibility(View.VISIBLE);
                }
                else if (!gpsOK) {
                    setText(Html.fromHtml(mActivity.getString(R.string.dashGpsWarning)));
                    setVisibility(View.VISIBLE);
                }
                else if (!netlocOK) {
                    setText(Html.fromHtml(mActivity.getString(R.string.dashNetLocWarning)));
                    setVisibility(View.VISIBLE);
                }
                else {
                    setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");

        // If both permissions are granted, the warning can only be about a disabled provider, so
        // the settings screen opens. Otherwise permission is requested, and the activity's
        // permission callback receives this request code.
        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        else {
            String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(mActivity, perms, 200);
        }
    }
}
