/*
 * Supplies DiService as the service class that the inherited auto-start receiver works with.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.service.BaseAutoStartReceiver;

public class AutoStartReceiver extends BaseAutoStartReceiver {
    @Override
    public Class getServiceClass() {
        return DiService.class;
    }
}
