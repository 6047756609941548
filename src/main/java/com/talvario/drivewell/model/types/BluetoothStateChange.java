package com.talvario.drivewell.model.types;

/**
 * Posted on the bus when Bluetooth is switched on or off.
 */
public enum BluetoothStateChange {
    ON, OFF
}
