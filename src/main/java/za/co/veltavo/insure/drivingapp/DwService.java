/*
 * Library DwService subclass; DwApp.getServiceClass returns this class.
 */
package za.co.veltavo.insure.drivingapp;

public class DwService extends com.talvario.drivewell.app.DwService {
}
