/*
 * The states a tag connection can be in, from connecting to disconnected.
 */
package com.talvario.drivewell.service.tag;

public enum ConnectionState {
    CONNECTING,
    DISCOVERING,
    INITIALIZING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
