/*
 * A process-wide singleton that shows and hides service warnings by broadcasting
 * WARNING_NOTIFICATION intents to the component configured as ANOMALY_RECEIVER. show drops standby
 * and suspension warnings unless the phone-only detector is active. It then limits types that
 * suppress repeats to one broadcast per six hours, using lastShownTimes. hide broadcasts only when
 * the type has a recorded show time, while forceHide always broadcasts. Both clear that record, so
 * the next show is sent at once. All public methods synchronize on the instance, which guards the
 * map.
 */
package com.talvario.drivewell.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;

import java.util.HashMap;
import java.util.Map;

public class ServiceNotificationManager {

    private final Context context;

    private static ServiceNotificationManager instance;

    /**
     * Uptime in milliseconds of the last broadcast show per type; only types for which
     * shouldSuppressRepeats is true ever get entries.
     */
    private final Map<ServiceNotificationType,Long> lastShownTimes = new HashMap<>();

    private ServiceNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        // This call is made for its side effect on the preference store; the result is discarded.
        Sp.get(context);
    }

    public synchronized static ServiceNotificationManager getInstance(Context context) {
        if (null == instance) {
            instance = new ServiceNotificationManager(context);
        }
        return instance;
    }

    public synchronized void show(ServiceNotificationType type, int extra) {
        // drop the potentially noisy notifications if not in phone-only mode
        DriveDetectorType driveDetectorType = AppConfiguration.getConfiguration(context).getActiveDriveDetector();
        // For example, STANDBY_MODE under any detector other than PHONE_ONLY is logged and returns
        // before being broadcast or recorded.
        if (driveDetectorType != DriveDetectorType.PHONE_ONLY
                && (type == ServiceNotificationType.STANDBY_MODE
                || type == ServiceNotificationType.SUSPENDED_POWER_SAVE
                || type == ServiceNotificationType.SUSPENDED_LOW_BATTERY)) {
            CLog.w("CmtNotificationManager", "display: dropping "+type+" because "+driveDetectorType+" drive detector");
            return;
        }
        // isRateLimited records the show time itself, so a show that passes this check is already
        // counted.
        if (isRateLimited(type)) return; // no-op
        // the ANOMALY_RECEIVER component receives com.talvario.action.WARNING_NOTIFICATION
        ComponentName cmName = AppConfiguration.getConfiguration(context).getComponentName(AppConfiguration.ANOMALY_RECEIVER);
        Intent intent = new Intent().setComponent(cmName);
        intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", extra);
        // The cast makes putExtra store the type through its Parcelable overload.
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
        context.sendBroadcast(intent);
        CLog.i("CmtNotificationManager", "display "+type+" extra="+extra);
    }

    public synchronized void hide(ServiceNotificationType type) {
        // Only repeat-suppressed types that were shown have entries, so for other types hide sends
        // nothing; forceHide covers those.
        if (lastShownTimes.containsKey(type)) {
            // see above
            ComponentName cmName = AppConfiguration.getConfiguration(context).getComponentName(AppConfiguration.ANOMALY_RECEIVER);
            Intent intent = new Intent().setComponent(cmName);
            intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
            context.sendBroadcast(intent);
        }
        lastShownTimes.remove(type);
    }

    public synchronized void forceHide(ServiceNotificationType type) {
        // see above
        ComponentName cmName = AppConfiguration.getConfiguration(context).getComponentName(AppConfiguration.ANOMALY_RECEIVER);
        Intent intent = new Intent().setComponent(cmName);
        intent.setAction("com.talvario.action.WARNING_NOTIFICATION");
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", false);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) type);
        context.sendBroadcast(intent);
        lastShownTimes.remove(type);
    }

    private boolean isRateLimited(ServiceNotificationType type) {
        if (!ServiceNotificationType.shouldSuppressRepeats(type)) return false;
        // uptimeMillis does not advance during deep sleep, so the window measures six hours of
        // uptime.
        long now = SystemClock.uptimeMillis();
        boolean wasRecentlyShown = false;
        if (lastShownTimes.containsKey(type)) {
            // Example: shown at 1,000 ms and checked at 21,600,999 ms, the elapsed 21,599,999 is
            // below 21,600,000, so the show is suppressed; at 21,601,000 ms it goes out.
            long elapsed = now - lastShownTimes.get(type);
            wasRecentlyShown = elapsed < 6 * 3600 * 1000; // 6 hrs since last shown
        }
        // The time is stored only for shows that go out, so suppressed attempts do not extend the
        // window.
        if (!wasRecentlyShown) lastShownTimes.put(type, now);
        return wasRecentlyShown;
    }

}
