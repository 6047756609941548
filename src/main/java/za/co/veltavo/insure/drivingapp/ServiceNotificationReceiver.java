/*
 * Library ServiceNotificationReceiver subclass that adds no behaviour of its own.
 */
package za.co.veltavo.insure.drivingapp;

public class ServiceNotificationReceiver extends com.talvario.drivewell.app.ServiceNotificationReceiver {
}
