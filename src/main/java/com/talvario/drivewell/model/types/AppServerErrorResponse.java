/*
 * Carries the error fields an app server sends back (a code, a message, details and an info
 * object) and prints all four in toString.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerErrorInfo;

public class AppServerErrorResponse {
    public AppServerErrorCode errorCode;
    public String errorMessage;
    public String errorDetails;
    public AppServerErrorInfo errorInfo;

    @Override
    public String toString() {
        return "AppServerErrorResponse{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorDetails='" + errorDetails + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                '}';
    }
}
