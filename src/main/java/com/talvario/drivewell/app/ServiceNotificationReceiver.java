/*
 * Turns service warning types into notification descriptions for the inherited receiver base.
 * getDescription switches on the type and an optional integer extra. It picks a title and a
 * message from string resources, most of them formatted with the service name, plus an icon and a
 * channel string, and returns a NotificationDesc. It returns null when a type should produce
 * nothing. The panic-button type is staged by its extra, adds action buttons and maximum priority,
 * and vibrates the device through vibrate(), while getStartMainActivityIntent builds an intent
 * that targets the main activity by an action derived from the package name.
 */
package com.talvario.drivewell.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

public class ServiceNotificationReceiver extends com.talvario.drivewell.model.ServiceNotificationReceiver {

    /**
     * Chosen by platform version: API 21 (Lollipop) and later get the white 48dp warning drawable,
     * and earlier versions get the service_warning drawable.
     */
    int getWarningIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_warning_white_48dp;
        }
        else {
            return R.drawable.service_warning;
        }
    }

    /**
     * Chosen by platform version like the warning icon; in this file it is used only for the
     * standby description.
     */
    int getServiceIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.noti_bar_lollipop;
        }
        else {
            return R.drawable.noti_bar_4;
        }
    }

    @Override
    public Intent getStartMainActivityIntent() {
        // The action string is built from the running package name, so each installed package, for
        // example a .qa build, addresses its own main activity through an action of the form
        // <package>.action.START_MAIN_ACTIVITY.
        Intent intent = new Intent(getContext().getPackageName()+".action.START_MAIN_ACTIVITY");

        // SINGLE_TOP makes Android deliver the intent to an existing instance at the top of the
        // task instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected NotificationDesc getDescription(ServiceNotificationType type, Integer extra) {

        // Fetched once up front because most messages are format strings that take the service
        // name as their argument. The warning icon is the default for every case except standby.
        String service_name = getContext().getString(R.string.service_name);
        int icon = getWarningIconResId();

        switch (type) {
            case GOOGLE_PLAY_SERVICE: {
                // An extra of exactly 1 selects the suspended title, and null or any other value
                // selects the failure title. The null check comes first, so the Integer is never
                // unboxed when it is absent.
                int stringId = extra!=null && extra==1 ? R.string.google_play_services_title_suspended : R.string.google_play_services_title_failure;
                String title = getContext().getString(stringId);

                return new NotificationDesc(title,
                                            getContext().getString(R.string.google_play_services_message),
                                            null,
                                            "CMT_WARNING_CHANNEL",
                                            icon,
                                            true,
                                            19032);
            }

            case NETLOC:
                return new NotificationDesc(getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_netloc), service_name) ,
                        null,
                        "CMT_WARNING_CHANNEL",
                        icon,
                        true,
                        19030);

            case GPS:
                return new NotificationDesc(getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_gps), service_name) ,
                        null,
                                            "CMT_WARNING_CHANNEL",
                                            icon,
                                            true,
                        19031);

            case GPS_PERMISSION:
                // Reuses the GPS-required message body, but with its own permission title and a
                // distinct final value.
                return new NotificationDesc(getContext().getString(R.string.gps_permission_required),
                        String.format(getContext().getString(R.string.service_requires_gps), service_name) ,
                        null,
                                            "CMT_WARNING_CHANNEL",
                                            icon,
                                            true,
                        19038);


            case BTLE_DISABLED:
                // Assumes the application context is a DwApplication. TRIAL and VITALITY_ACTIVE
                // customers get no notification for this type.
                CustomerType user = ((DwApplication)getContext().getApplicationContext()).getModel().getAccountManager().getCustomerType();
                if ((user!=CustomerType.TRIAL) && (user!=CustomerType.VITALITY_ACTIVE)) {
                    return new NotificationDesc(getContext().getString(R.string.btle_required),
                            String.format(getContext().getString(R.string.service_requires_btle), service_name) ,
                            null,
                                                "CMT_WARNING_CHANNEL",
                                                icon,
                                                true,
                            19035);
                }
                return null;
            case GPS_FAILURE:
                return new NotificationDesc(getContext().getString(R.string.location_service_error_title),
                        getContext().getString(R.string.location_service_error_content),
                        null,
                                    "CMT_WARNING_CHANNEL",
                                    icon,
                                    true,
                                    19036);
            case STANDBY_MODE:
                String message;
                // The extra is divided by 60 with integer division to give whole hours. For
                // example, 90 gives 1 and the singular string, 150 gives 2 and the plural string,
                // and anything under 60 gives 0, which also takes the plural string. Without an
                // extra, the generic standby message is used.
                if (extra!=null) {
                    int hours = extra/60;
                    if (hours==1) {
                        message = String.format(getContext().getString(R.string.service_notification_standby_for_1_hour), ""+hours);
                    }
                    else {
                        message = String.format(getContext().getString(R.string.service_notification_standby_for_x_hours), ""+hours);
                    }
                }
                else {
                    message = getContext().getString(R.string.service_notification_standby);
                }

                // Titled with the plain service name and, unlike the other types, drawn with the
                // service icon rather than the warning icon.
                return new NotificationDesc(service_name,
                                            message,
                                            null,
                                            "CMT_WARNING_CHANNEL",
                                            getServiceIconResId(),
                                            true,
                                            19040);

            case SUSPENDED_POWER_SAVE:
                // fall through
            case SUSPENDED_LOW_BATTERY:
                // Both suspension types share this code. The type picks the message resource here
                // and the final value below: 19045 for power save and 19046 for low battery.
                String msg = getContext().getString(type==ServiceNotificationType.SUSPENDED_POWER_SAVE
                                                        ? R.string.trip_recording_suspended_power_save
                                                        : R.string.trip_recording_suspended_low_battery);

                return new NotificationDesc(getContext().getString(R.string.trip_recording_suspended),
                                            String.format(msg, service_name),
                                            null,
                                            "CMT_WARNING_CHANNEL",
                                            icon,
                                            true,
                                            type==ServiceNotificationType.SUSPENDED_POWER_SAVE ? 19045 : 19046);
            case BACKGROUND_RESTRICTED:
                // Only logged; no notification description is produced for this type.
                CLog.w("ServiceNotificationReceiver", "Received BACKGROUND_RESTRICTED warning");
                return null;
            case PANIC_BUTTON:
                // ok, this one is special... it has a number of stages.
                String title = getContext().getString(R.string.panic_button_title);
                String message2 = null;
                List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
                // Stages are keyed by extra values 4, 0, 1 and 2. Because each stage falls
                // through, only the first stage that finds message2 still null sets the message
                // and vibrates, so one call vibrates once. Later stages fall through to building
                // the shared description, and any other extra matches no case and ends at the null
                // return below.
                switch (extra) { // NB: no break statements! this allows it to fallthrough!
                    case 4:
                        // Stage 4 shows the configured delay before sending divided by 1000, so a
                        // delay of 10000 appears as 10. It is the only stage that adds the cancel
                        // and send-now buttons; the other stages keep the actions list empty.
                        message2 = String.format(getContext().getString(R.string.panic_button_start_delayed),
                                getConfiguration().getPanicButtonDelayBeforeSending() / 1000L);

                        // Both broadcasts use request code 0, but their action strings differ, so
                        // the system keeps them as two separate PendingIntents.
                        // FLAG_UPDATE_CURRENT updates an existing matching one instead of creating
                        // another.
                        PendingIntent cancel_pi = PendingIntent.getBroadcast(getContext(), 0, new Intent("com.talvario.action.ACTION_CANCEL_PANIC"), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action cancel_pi_action = new NotificationCompat.Action.Builder(R.drawable.ic_not_interested_black_24dp,
                                                                     getContext().getString(R.string.panic_button_cancel),
                                                                     cancel_pi).build();
                        actions.add(cancel_pi_action);

                        PendingIntent send_pi = PendingIntent.getBroadcast(getContext(), 0, new Intent("com.talvario.action.ACTION_START_PANIC"), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Action send_pi_action = new NotificationCompat.Action.Builder(R.drawable.ic_alarm_black_24dp,
                                                                   getContext().getString(R.string.panic_button_send_now),
                                                                   send_pi).build();
                        actions.add(send_pi_action);

                        vibrate();
                        //fall-through
                    case 0:
                        if (message2==null) {
                            message2 = getContext().getString(R.string.panic_button_start);
                            vibrate();
                        }
                        //fall through
                    case 1:
                        if (message2==null) {
                            message2 = getContext().getString(R.string.panic_button_send_ok);
                            vibrate();
                        }
                        //fall through
                    case 2:
                        if (message2==null) {
                            message2 = getContext().getString(R.string.panic_button_test_activate);
                            vibrate();
                        }

                        NotificationDesc nd = new NotificationDesc(title,
                                                                   message2,
                                                                   null,
                                                                   "CMT_WARNING_CHANNEL",
                                                                   icon,
                                                                   true,
                                                                   19037);
                        // Priority and actions are set on the built description because the
                        // constructor takes neither.
                        nd.priority = NotificationCompat.PRIORITY_MAX;
                        nd.actions = actions;
                        return nd;
                }
                return null;
        }

        // Reached by any type that has no case in the switch above.
        return null;
    }




    /**
     * Vibrates for 1500 milliseconds. It is called once per panic-button description, from the
     * stage that supplies the message.
     */
    void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1500);
    }


}
