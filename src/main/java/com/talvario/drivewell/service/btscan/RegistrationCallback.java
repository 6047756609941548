package com.talvario.drivewell.service.btscan;

/**
 * Result of a scan registration or unregistration request.
 */
public interface RegistrationCallback {
    /**
     * BtScanRegistrar blocks for up to 30 seconds waiting for one of these.
     */
    void onSuccess();
    void onFailure(Exception e);
}
