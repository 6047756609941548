package com.talvario.drivewell.service.btscan;

/**
 * Selects the scanner, the callback action and the manager that a scan belongs to.
 */
public enum BtScanType {
    TAG,
    SVR
}
