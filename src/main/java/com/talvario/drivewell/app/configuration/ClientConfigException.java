/*
 * Unchecked wrapper for configuration failures that sorts the cause into network, timeout or other
 * and can replace the cause's message with its own.
 */
package com.talvario.drivewell.app.configuration;

import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class ClientConfigException extends RuntimeException {

    TYPE mType = TYPE.OTHER;
    String mMessage = null;

    enum TYPE {
        TIMEOUT, NETWORK, OTHER;
    }


    /**
     * Only the class of the wrapped exception itself is checked, so an UnknownHostException nested
     * deeper inside it stays OTHER.
     */
    public ClientConfigException(Exception ex) {
        super(ex);
        if (ex instanceof UnknownHostException) {
            mType = TYPE.NETWORK;
        } else if (ex instanceof TimeoutException) {
            mType = TYPE.TIMEOUT;
        }
    }

    public TYPE getType() {
        return mType;
    }

    public ClientConfigException(Exception ex, final String message) {
        this(ex);

        mMessage = message;
    }

    @Override
    public String getMessage() {
        if (mMessage != null) {
            return mMessage;
        }
        return super.getMessage();
    }

}
