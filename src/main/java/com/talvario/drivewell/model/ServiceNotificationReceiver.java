/*
 * Turns broadcast intents into posted or cancelled status bar warnings about location, Bluetooth,
 * Play services, battery and similar service conditions. onReceive sets up the shared context,
 * configuration and NotificationManager fields, then reads the warning type, an optional text
 * detail, an optional int code and a display flag from the extras. It then calls either display or
 * cancel. display drops the warning when the NETLOC or battery suppression rules apply, when the
 * subclass's getDescription returns null, or when a matching notification is already active.
 * Otherwise it builds the notification from the NotificationDesc, with a tap target chosen per
 * type by getPendingIntent. The subclass supplies the text, channel and id through getDescription,
 * and the main screen intent through getStartMainActivityIntent.
 */
package com.talvario.drivewell.model;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;

import java.util.List;

abstract public class ServiceNotificationReceiver extends BroadcastReceiver {
    public static final String TAG = "ServiceNotificationReceiver";

    /**
     * Channel name for warning notifications; descriptions pass their own channel string to the
     * builder, so this value only applies where a subclass uses it.
     */
    public static final String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";
    /**
     * These ids are used by getId for duplicate checks and cancel; display posts under desc.id, so
     * a description should use the matching id for cancel to remove it.
     */
    public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
    public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
    public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
    public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
    public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
    public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
    public final int GPS_ERROR_NOTIFICATION_ID = 19036;
    public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
    public final int SVR_NOTIFICATION_ID = 19039;
    public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
    public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
    public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
    public final int POWER_SAVE_MODE_ID = 19045;
    public final int LOW_BATTERY_MODE_ID = 19046;
    public final int BACKGROUND_RESTRICTED_ID = 19057;


    /**
     * Shared state that onReceive fills in on every broadcast; display, cancel and onDestroy rely
     * on it being set first.
     */
    Context mContext;
    Configuration mConfig;
    NotificationManager mNotificationManager;
    boolean useExpandedText;

    public Context getContext() {
        return mContext;
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public abstract Intent getStartMainActivityIntent();

    /**
     * Returning null suppresses the warning; code is the optional int extra and may be null.
     */
    protected abstract NotificationDesc getDescription(ServiceNotificationType type, Integer code);


    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, TAG, intent);

        // The application context is kept instead of the receiver's context, because the
        // receiver's context is only valid during onReceive.
        mContext = context.getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(mContext);

        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            useExpandedText = true;
        } else {
            useExpandedText = false;
        }

        final Bundle extras = intent.getExtras();
        ServiceNotificationType type = extras.getParcelable("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");
        String extra = extras.getString("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_EXTRA", null);
        // The containsKey check keeps "no code sent" as null instead of getInt's default of 0.
        Integer intExtra = extras.containsKey("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")?
                extras.getInt("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA"):
                null;
        // An absent display flag reads as false, so such a broadcast cancels the notification for
        // the type.
        if (extras.getBoolean("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY")) {
            display(type, intExtra, extra);
        } else {
            cancel(type);
        }

    }

    /**
     * Removes every notification this app has posted, not just warnings; mNotificationManager must
     * already be set by onReceive.
     */
    public void onDestroy() {
        mNotificationManager.cancelAll();
    }

    /**
     * Describes one warning built by a subclass. title, content and channel must be non-null
     * because the builder uses them directly.
     */
    public class NotificationDesc {
        public final String title;
        public final String content;
        public final String subtext;
        public final String channel;
        public final int icon;
        public final boolean isAutoCancel;
        public final int id;

        /**
         * priority and actions stay mutable so getDescription can adjust them after construction;
         * null actions means no buttons.
         */
        public int priority = Notification.PRIORITY_DEFAULT;
        public List<NotificationCompat.Action> actions;

        public NotificationDesc(@NonNull String title, @NonNull String content, String subtext,
                                @NonNull String channel, int icon, boolean isAutoCancel, int id) {
            this.title = title;
            this.content = content;
            this.subtext = subtext;
            this.channel = channel;
            this.icon = icon;
            this.isAutoCancel = isAutoCancel;
            this.id = id;
        }
    }

    /**
     * Displays the notification described for the given type, unless it is suppressed or already shown.
     */
    public void display(ServiceNotificationType type, Integer code, String extra) {
        //first check we don't display google services enabled notification when location disabled
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // NETLOC is suppressed when fine location permission is missing or the GPS provider is
        // off, because in that state the location-related warnings apply instead.
        if (type == ServiceNotificationType.NETLOC &&
                (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            return;
        }

        // don't show "saving battery" notifications while the service is running
        if ((type == ServiceNotificationType.SUSPENDED_POWER_SAVE
                || type == ServiceNotificationType.SUSPENDED_LOW_BATTERY)
                && CmtService.isRunning()) {
            // Battery-saving suspension warnings would be misleading while CmtService reports it
            // is running.
            CLog.i(TAG, "Not displaying " + type + " because service is running");
            return;
        }

        NotificationDesc desc = getDescription(type, code);
        if (desc == null) {
            CLog.i(TAG, "dropping display type=" + type + " code=" + code + " detail=" + extra);
            return;
        }

        // avoid posting a notification that is already displayed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications exists from API 23 onward; on older versions no duplicate
            // check is done and notify simply replaces any notification with the same id.
            StatusBarNotification[] snbs = mNotificationManager.getActiveNotifications();
            if (snbs!=null && snbs.length > 0) {
                String packageName = mContext.getPackageName();
                // The lookup uses getId(type), so types with no id mapping compare against 0.
                int id = getId(type);
                for(StatusBarNotification sbn : snbs) {
                    if (packageName.equals(sbn.getPackageName()) && sbn.getId() == id) {
                        // Already displayed!  Ignore!
                        CLog.i(TAG, "Already displaying notification " + type);
                        return;
                    }
                }

            }
        }


        NotificationCompat.Builder b = getBuilder(desc, getPendingIntent(type), extra);

        CLog.i(TAG, "display type=" + type + " id=" + desc.id + " detail=" + extra);

        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        mNotificationManager.notify(desc.id, b.build());
    }

    /**
     * Picks what tapping the notification opens. It returns null when no intent applies, and the
     * notification then has no tap action.
     */
    private PendingIntent getPendingIntent(ServiceNotificationType type) {
        Intent intent = null;
        switch (type) {

            // Once the permission has been granted, the intent stays null and tapping does
            // nothing; otherwise the main activity opens to request the permission.
            case GPS_PERMISSION:
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    intent = getStartMainActivityIntent();
                }
                break;
            case NETLOC:
            case GPS:
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case GOOGLE_PLAY_SERVICE:
                // A market URI opens the store page for Google Play services so the user can
                // install or update it.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                break;
            case BTLE_DISABLED:
                intent = new Intent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                break;
            case SUSPENDED_POWER_SAVE:
                intent = SleepySamsungHelper.get(mContext).getBatterySettingsIntent();
                break;
            case SUSPENDED_LOW_BATTERY:
                intent = SleepySamsungHelper.get(mContext).getBatterySettingsIntent();
                break;
            default:
                intent = getStartMainActivityIntent();
                break;
        }


        PendingIntent pendingIntent = null;

        if (intent != null) {
            pendingIntent =
                    PendingIntent.getActivity(mContext, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Maps a type to its notification id. Types without a case, such as GPS_ERROR, return 0.
     */
    private int getId(ServiceNotificationType type) {
        switch (type) {

            case GPS_PERMISSION:
                return GPS_PERMISSION_NOTIFICATION_ID;
            case NETLOC:
                return GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID;
            case GPS:
                return GPS_ENABLED_NOTIFICATION_ID;
            case GOOGLE_PLAY_SERVICE:
                return GOOGLE_PLAY_ENABLED_NOTIFICATION_ID;
            case BTLE_DISABLED:
                return BTLE_DISABLED_NOTIFICATION_ID;
            case BTLE_TAG_IMPACT_ALERT:
                return BTLE_TAG_IMPACT_ALERT_ID;
            case PANIC_BUTTON:
                return PANIC_BUTTON_NOTIFICATION_ID;

            case SUSPENDED_POWER_SAVE:
                return POWER_SAVE_MODE_ID;

            case SUSPENDED_LOW_BATTERY:
                return LOW_BATTERY_MODE_ID;

            case STANDBY_MODE:
                return STANDBY_MODE_NOTIFICATION_ID;

            case BACKGROUND_RESTRICTED:
                return BACKGROUND_RESTRICTED_ID;
        }
        return 0;
    }

    public void cancel(ServiceNotificationType type) {
        int id = getId(type);
        // An id of 0 means the type has no mapping, so nothing is cancelled.
        if (id > 0) {
            mNotificationManager.cancel(id);
        }
    }

    /**
     * Converts a NotificationDesc into a builder. Optional parts (subtext, tap intent, actions)
     * are added only when present.
     */
    private NotificationCompat.Builder getBuilder(NotificationDesc desc, PendingIntent pendingIntent, String extra) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, desc.channel);

        builder.setSmallIcon(desc.icon);
        builder.setContentTitle(desc.title);

        String text = desc.content;
        if (extra != null) {
            // For example, content "GPS disabled" with extra "timeout" shows as "GPS disabled:
            // timeout".
            text = text + ": " + extra;
        }
        builder.setContentText(text);

        if (desc.subtext != null) {
            // subtext becomes the expanded big-text body, not the small subtext line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc.subtext));
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Auto-cancel removes the notification when the user taps it; otherwise it stays until
        // cancel or onDestroy.
        builder.setAutoCancel(desc.isAutoCancel);

        builder.setPriority(desc.priority);

        if (desc.actions != null) {
            for (NotificationCompat.Action a : desc.actions) {
                builder.addAction(a);
            }
        }

        return builder;
    }

}
