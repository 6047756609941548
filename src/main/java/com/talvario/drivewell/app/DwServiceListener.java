/*
 * Builds the foreground notifications for the recording service. Each ServiceState maps to a
 * status message, and the title and message are wrapped into a low-importance notification on the
 * service channel; tapping it opens the main activity. The class also supplies the notification id
 * and icon. The constructor creates that channel on Android O and later before any notification is
 * built. Fleet notifications can add a duty message drawn from the current fleet schedule, with
 * its end time formatted relative to now. All text is read through getResourceString.
 */
package com.talvario.drivewell.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.Hours;
import org.joda.time.LocalDateTime;

public class DwServiceListener extends CmtServiceListener {
    private static final String TAG = "DwServiceListener";

    public DwServiceListener(CmtService owner) {
        super(owner);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    void setupNotificationChannels() {
        // Creates the channel whose id getNotification uses for every notification. IMPORTANCE_LOW
        // shows it without sound. Creating it again with the same id does not add a second
        // channel.
        NotificationManager notificationManager = (NotificationManager) cmtService.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = DwService.NOTIFICATION_CHANNEL_SERVICE;
        CharSequence name = cmtService.getString(R.string.service_channel_name);
        String description = cmtService.getString(R.string.service_channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public void onStateChanged(ServiceState newState) {
        super.onStateChanged(newState);
        CLog.v(TAG, "onStateChanged " + newState);
    }

    /**
     * Picks one message per state. The four suspended states have their own texts, and recording
     * and impact share the recording text. Every other state, such as ACTIVE_SEARCHING or
     * ACTIVE_IDLE, falls to the waiting-for-trip text. The title is always the plain service name.
     */
    @Override
    public Notification getNotification(ServiceState state) {
        int msgResId;
        switch (state) {
            case SUSPENDED_LOW_BATTERY:
                msgResId = R.string.service_notification_low_battery;
                break;
            case SUSPENDED_STANDBY:
                msgResId = R.string.service_notification_standby;
                break;
            case SUSPENDED_POWER_SAVE:
                msgResId = R.string.service_notification_suspended_power_save;
                break;
            case SUSPENDED_AIRPLANE_MODE:
                msgResId = R.string.service_notification_suspended_airplane_mode;
                break;
            case ACTIVE_RECORDING:
            case ACTIVE_IMPACT:
                msgResId = R.string.service_notification_recording;
                break;
            default:
                msgResId = R.string.service_notification_waiting_for_trip;
                break;
        }
        return getNotification(
                getResourceString(R.string.service_name), // title
                getResourceString(msgResId) // text
        );
    }

    /**
     * Starts from the waiting-for-trip text and overrides it per state. Unlike getNotification,
     * ACTIVE_IMPACT is not listed here, so it keeps the waiting text rather than the recording
     * one. The title is the service name inserted into the fleet title template.
     */
    @Override
    public Notification getFleetNotification(ServiceState state) {
        String msg = getResourceString(R.string.service_notification_waiting_for_trip);
        switch (state) {
            case SUSPENDED_LOW_BATTERY:
                msg = getResourceString(R.string.service_notification_low_battery);
                break;
            case SUSPENDED_STANDBY:
                msg = getResourceString(R.string.service_notification_standby);
                break;
            case SUSPENDED_POWER_SAVE:
                msg = getResourceString(R.string.service_notification_suspended_power_save);
                break;
            case SUSPENDED_AIRPLANE_MODE:
                msg = getResourceString(R.string.service_notification_suspended_airplane_mode);
                break;
            case ACTIVE_RECORDING:
                msg = getResourceString(R.string.service_notification_recording);
                break;
            case ACTIVE_SEARCHING:
            case ACTIVE_IDLE:
                // While searching or idle, the message follows the schedule. If there is an end
                // time, it reads off-duty or on-duty until that time, depending on inStandby. With
                // no schedule at all, it is the permanent on-duty text. A schedule without an end
                // time leaves the waiting-for-trip text in place.
                FleetSchedule schedule = FleetScheduleManager.get(cmtService).getSchedule();
                if (schedule != null && schedule.endTime != null) {
                    CLog.v(TAG, "fleet waiting for trip: " + schedule);
                    msg = String.format(getResourceString(schedule.inStandby ? R.string.service_notification_fleet_off_duty : R.string.service_notification_fleet_on_duty), getFormattedTime(schedule.endTime));
                }
                if (schedule == null) {
                    msg = cmtService.getString(R.string.service_notification_fleet_on_duty_permanent);
                    CLog.v(TAG, "fleet waiting for trip, no schedule");
                }
                break;
        }
        return getNotification(
                String.format(
                        getResourceString(R.string.service_name_fleet), // template
                        // title
                        getResourceString(R.string.service_name) // insert title here
                ),
                // text
                msg
        );
    }

    @VisibleForTesting
    String getResourceString(int resId) {
        return cmtService.getString(resId);
    }

    /**
     * Every notification shares the service channel, the version-dependent icon and the same tap
     * intent. BigTextStyle lets long status messages expand beyond one line.
     */
    private Notification getNotification(String title, String text) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(cmtService, DwService.NOTIFICATION_CHANNEL_SERVICE)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getNotificationIcon())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text));
        PendingIntent pi = getNotificationStartIntent();
        b.setContentIntent(pi);
        return b.build();
    }

    private PendingIntent getNotificationStartIntent() {
        // The action is built from the package name, so it resolves to an activity whose intent
        // filter declares that action. TaskStackBuilder wraps it so the tap opens with a back
        // stack.
        Intent notificationIntent = new Intent(cmtService.getPackageName() + ".action.START_MAIN_ACTIVITY");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cmtService);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return the same
        // PendingIntent, updated in place.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationPendingIntent;
    }

    @Override
    public int getNotificationId() {
        // The id is stored as a string resource and parsed on every call, so a value that is not a
        // decimal integer throws NumberFormatException. Returning the same id each time lets a new
        // notification replace the shown one.
        return Integer.parseInt(getResourceString(R.string.notification_id));
    }

    @VisibleForTesting
    int getNotificationIcon() {
        boolean isRunningLollipopOrBetter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return (isRunningLollipopOrBetter) ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @NonNull
    private CharSequence getFormattedTime(Date dateTime) {
        if (dateTime == null)
            return "-";

        LocalDateTime now = new LocalDateTime();
        LocalDateTime time = new LocalDateTime(dateTime.getTime());
        // hoursBetween counts whole hours from now to the end time and is negative for past times,
        // so any past time also passes the first test below.
        int hours = Hours.hoursBetween(now, time).getHours();
        // Only a time before noon that is less than 24 hours ahead shows as time alone; otherwise
        // the date is added. Example: at 20:00, an end time of 09:30 the next day is 13 hours away
        // and before noon, so it gives the short time. An end time of 15:00 later the same day is
        // under 24 hours but after noon, so it gives date and time.
        if (hours < 24 && time.hourOfDay().get() < 12) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(dateTime);
        } else {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(dateTime);
        }
    }

}
