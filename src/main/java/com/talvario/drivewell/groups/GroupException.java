/*
 * Wraps a failed group request as an unchecked exception holding the HTTP status, the raw response
 * body and, when the body parses, a structured error. The constructor parses the body with the
 * shared Gson instance into Error. The code string in Error maps onto the ERROR_CODE enum through
 * a name set filled during class setup, and unknown codes map to null rather than throwing.
 * Callers can attach a user-facing message separately.
 */
package com.talvario.drivewell.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashSet;

public class GroupException extends RuntimeException {

    public static class Error {
        @SerializedName("error_detail")
        public ErrorDetail errorDetail;

        @SerializedName("error_code_str")
        public String errorCode;


        /**
         * errorDetail may be null here.
         */
        public String toString() {
            return String.format("{error_detail: %s, error_code: %s}", errorDetail, errorCode);
        }

        /**
         * Returns null when errorCode is null or names no constant of ERROR_CODE.
         */
        public ERROR_CODE getCode() { return ERROR_CODE.parse(errorCode); }
    }

    public static class ErrorDetail {
        public String description;

        public String toString() {
            return String.format("{description: \"%s\"}", description);
        }
    }


    Error mError;
    String mRawBody;
    int mHttpResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
    String mUserMessage = null;
    // names of all known error codes, used to parse codes without throwing
    static HashSet<String> _keySet = new HashSet<>();

    static {
        // Fills the name set from the constants; adding a name the enum constructor already added
        // has no effect because it is a set.
        for (ERROR_CODE code : ERROR_CODE.values()) {
            _keySet.add(code.name());
        }
    }

    public enum ERROR_CODE {
        INTERNAL_SERVER_ERROR,
        REMOTE_SERVER_ERROR,

        NOT_SUPPORTED,
        VALIDATION_ERROR,
        CREATE_FORBIDDEN,
        UPDATE_FORBIDDEN,
        DELETE_FORBIDDEN,
        DUPLICATE_INVITATION,
        PARSE_ERROR,

        ADMIN_INVITE_ONLY,
        INVITATION_CODE_EXPIRED,
        INVITATION_CODE_LIMIT_EXCEEDED,
        WRONG_USER_USED_INVITATION_CODE,
        ADMIN_PROMOTE_ONLY,
        CANNOT_CHANGE_MEMBERSHIP_STATUS,

        CANNOT_DELETE_ADMIN,
        INVALID_INVITATION_CODE,
        MUST_SPECIFY_GROUP_OR_INVITATION_CODE;

        ERROR_CODE() {
            _keySet.add(name());
        }

        public static ERROR_CODE parse(String str) {
            // The membership check keeps valueOf from throwing: for a null or unknown string it
            // returns null instead of raising an exception.
            if(_keySet.contains(str)) {
                return valueOf(str);
            }

            return null;
        }
    }

    public GroupException(int responseCode, String httpBody) {
        super(httpBody);
        mRawBody = httpBody;
        mHttpResponseCode = responseCode;
        Gson parser = GsonHelper.getGson();
        Type type = new TypeToken<Error>() {}.getType();
        // Gson returns null for an empty body, leaving mError null; malformed JSON also leaves
        // mError null.
        try {
            mError = parser.fromJson(mRawBody, type);
        } catch (JsonParseException e) {
            mError = null;
        }
    }

    public Error getError() {
        return mError;
    }
    public int getResponseCode() {
        return mHttpResponseCode;
    }
    public String getBody() {
        return mRawBody;
    }

    /**
     * The user message is independent of the parsed body and stays null until set.
     */
    public void setUserMessage(String msg) { mUserMessage = msg; }
    public String getUserMessage() { return mUserMessage; }

    public String toString() {
        // Falls back to Throwable's text, which includes the raw body passed as the message, when
        // the body did not parse.
        return mError != null ? mError.toString() : super.toString();
    }

}
