/*
 * An IOException that also keeps a numeric code from the caller; toString puts that code before
 * the standard exception text.
 */
package com.talvario.drivewell.model.types;

import java.io.IOException;

public class NetworkException extends IOException {
    final int code;

    public NetworkException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    @Override
    public String toString() {
        return "NetworkException{" +
                "code=" + code +
                "} " + super.toString();
    }
}
