/*
 * The daily throttle lives in the app preferences as the time of the last attempt, so every
 * UpdateChecker created within a day returns at once from its constructor. Once past the throttle,
 * a worker thread reads the installed version name and scrapes the store page's software version.
 * It compares the two as ComparableVersion and hands only a strictly newer store version to the
 * caller's handler. Lookup errors are logged and dropped.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ComparableVersion;
import com.talvario.drivewell.service.CLog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.concurrent.TimeUnit;

/**
 * Looks up, at most once a day, the version the app store offers for this package. When it is
 * newer than the installed one, it is posted on the bus as a ComparableVersion on the handler's
 * thread.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final long CHECK_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public UpdateChecker(Activity activity, final Handler handler) {
        final Context context = activity.getApplicationContext();
        final SharedPreferences prefs = AppPrefs.get();
        final String lastCheckKey = context.getString(R.string.last_update_check);
        final long now = System.currentTimeMillis();
        // A missing key reads as 0, so the first run goes ahead; if the clock has been set back,
        // the difference is negative and checks are skipped until it passes the stored time again.
        if (now - prefs.getLong(lastCheckKey, 0) < CHECK_INTERVAL_MS) {
            return;
        }
        // The time is stored before the network call, so a check that fails or hangs still waits a
        // full day before the next one.
        prefs.edit().putLong(lastCheckKey, now).apply();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String installedName = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                    // Jsoup fetches the page with a 30-second timeout and takes the first element
                    // whose itemprop is softwareVersion; a page without one gives null and nothing
                    // is posted.
                    Element element = Jsoup.connect(STORE_URL + context.getPackageName())
                            .timeout(30000).get().selectFirst("[itemprop=softwareVersion]");
                    if (element == null || installedName == null) {
                        return;
                    }
                    final ComparableVersion latest = new ComparableVersion(element.text());
                    // Only a strictly newer version is posted; "3.10" against an installed
                    // "3.10.0" compares as 0 and posts nothing.
                    if (latest.compareTo(new ComparableVersion(installedName)) > 0) {
                        // The post is sent through the handler so the bus is reached from the
                        // handler's thread rather than this worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(latest);
                            }
                        });
                    }
                } catch (PackageManager.NameNotFoundException | java.io.IOException e) {
                    // Only the package lookup and network failures are handled here; the next
                    // attempt waits for the daily interval.
                    CLog.w(TAG, "update check failed: " + e);
                }
            }
        }, TAG).start();
    }
}
