/*
 * Configures the app's tracking service with a notification id read from a string resource, a
 * drawer icon, and a listener that turns service states into foreground or background mode. When
 * the manager's configuration asks for a foreground service, every state other than NO_AUTH keeps
 * a foreground notification whose text names that state. Otherwise the service is promoted only
 * while recording, and the idle states leave the foreground. NO_AUTH always leaves the foreground
 * and removes the notification.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceListener;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.service.CLog;

public class DiService extends CmtService {

    @Override
    public int getNotificationIdDefault() {
        // The id is kept as a string resource, so it is parsed here; a non-numeric value would
        // throw NumberFormatException.
        return Integer.parseInt(getString(R.string.notification_id));
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.discovery_drawer;
    }

    @Override
    public ServiceListener getListener() {
        return listener;
    }

    /**
     * One listener instance is created along with the service, and every getListener call returns
     * that same instance.
     */
    final ServiceListener listener = new ServiceStateListener();

    final class ServiceStateListener implements ServiceListener {
        @Override
        public final void onStateChanged(ServiceState state) {
            if (state == ServiceState.NO_AUTH) {
                stopForeground(true);
            }
            else if (getManager().getConfiguration().isServiceForeground()) {
                // default text for states without their own
                int strId = R.string.service_notification_content;
                switch (state) {
                    case WAITING_FOR_TRIP:
                        strId = R.string.service_notification_waiting_for_trip;
                        break;
                    case RECORDING:
                        strId = R.string.service_notification_recording;
                        break;
                    case LOW_BATTERY:
                        strId = R.string.service_notification_low_battery;
                        break;
                    case STANDBY:
                        strId = R.string.service_notification_standby;
                        break;
                }
                // Calling startForeground again with the same id replaces the shown notification's
                // text rather than adding a second notification.
                startForeground(getNotificationIdDefault(), getNotification(getString(R.string.service_name), getString(strId),
                        null, true));
            }
            else  {
                // Without forced foreground, the idle states drop the notification and only
                // RECORDING promotes the service; any state not listed leaves the current mode
                // unchanged.
                switch (state) {
                    case WAITING_FOR_TRIP:
                    case STANDBY:
                    case LOW_BATTERY:
                        CLog.d("DiService", "stopForeground " + state);
                        stopForeground(true);
                        break;
                    case RECORDING:
                        CLog.d("DiService", "startForeground " + state);

                        // This uses the generic content text, not the recording-specific string
                        // used in forced-foreground mode.
                        startForeground(getNotificationIdDefault(), getNotification(getString(R.string.service_name), getNotificationContent(),
                                null, true));
                        break;
                }
            }
        }

        @Override
        public final void onFleetScheduleChanged(FleetSchedule schedule) {
            // do nothing
        }
    }

    public final String getNotificationContent() {
        return getString(R.string.service_notification_content);
    }
}
