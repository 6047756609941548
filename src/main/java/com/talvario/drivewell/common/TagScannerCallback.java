/*
 * Receives the MAC address of each newly detected tag.
 */
package com.talvario.drivewell.common;

public interface TagScannerCallback {
    void handleTag(String mac);
}
