/*
 * Holds the MAC address, trip number and connection count of the current Bluetooth tag trip,
 * copied from a TagStatus by set() and checked against a newer TagStatus by doesMatch(). Every
 * method synchronizes on the instance. A null MAC, as left by the constructor and by clear(), is
 * what isNull() reports as empty.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.CLog;

public class BtTripID {
    private int tripNumber;
    public String macAddress;
    private int connectionCount;

    public BtTripID() {
        clear();
    }

    public synchronized void clear() {
        tripNumber = 0;
        connectionCount = 0;
        macAddress = null;
    }

    public synchronized boolean isNull() {
        return (macAddress == null);
    }
    
    public synchronized boolean doesMatch( TagStatus ts ) {
        // Both checks run even after the first one fails, so a status that differs in both trip
        // count and MAC logs two warnings; the connection count is not compared.
        boolean ans = true;
        
        if ( tripNumber != ts.getTripCount() ) {
            CLog.w(TAG,"New connection has mismatched trip count: "+tripNumber+" <> "+ts.getTripCount());
            ans = false;
        }
        // Null-aware comparison: a null stored MAC matches only a null incoming MAC, so right
        // after clear() a status with trip count 0 and no MAC still matches.
        if ( macAddress == null ? ts.tagMacAddress != null : !macAddress.equals(ts.tagMacAddress) ) {
            CLog.w(TAG,"New connection has mismatched mac address: "+macAddress+" <> "+ts.tagMacAddress);
            ans = false;
        }
        
        return ans;
    }

    String TAG = "BtTripID";

    public synchronized void set(TagStatus s) {
        tripNumber = s.getTripCount();
        macAddress = s.tagMacAddress;
        connectionCount = s.getCountConnections();
    }

    public synchronized String getMac() {
        return macAddress;
    }

    public synchronized int getTripNumber() {
        return tripNumber;
    }

    public synchronized int getCountConnections() {
        return connectionCount;
    }
}
