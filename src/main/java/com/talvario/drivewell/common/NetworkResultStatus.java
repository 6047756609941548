package com.talvario.drivewell.common;

/**
 * Outcome of a network operation; each value's comment says what the caller should do next.
 */
public enum  NetworkResultStatus {
    SUCCESS,                // network call succeeded, client should process based on the response message
    NETWORK_FAILURE,        // network call failed, client should try again soon
    LOCAL_FAILURE,          // failure, client should try again soon
    UNCHANGED,              // not an error, but the server has not changed
    CLIENT_ERROR,           // failure, client should stop right here
    CREDENTIALS_EXPIRED,    // credentials for current user have expired; need to login
    NO_ACTION,              // do nothing right now; simple no-op condition
    NO_NETWORK              // no data connectivity
}
