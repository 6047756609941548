/*
 * Turns a failed AppServer reply into an exception. The HTTP status goes to NetworkException, and
 * the parsed code, extra info, message and details stay in final fields for callers to inspect.
 */
package com.talvario.drivewell.datamodel.types;

public class AppServerResponseException extends NetworkException {
    /**
     * The constructor does not check for null, and fromKey returns null for unknown numbers, so
     * callers should allow for a null code.
     */
    public final AppServerErrorCode errorCode;
    public final AppServerErrorInfo errorInfo;
    public final String errorMessage;
    public final String errorDetails;

    public AppServerResponseException(int httpCode, AppServerErrorCode errorCode, AppServerErrorInfo errorInfo,
                                      String errorMessage, String errorDetails) {
        super(httpCode);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public String toString() {
        return "AppServerResponseException{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorDetails='" + errorDetails + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", httpCode=" + httpCode +
                '}';
    }
}
