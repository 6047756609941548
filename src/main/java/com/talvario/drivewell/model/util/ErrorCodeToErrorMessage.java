/*
 * Turns an app-server error response into a message for the user and shows it in inline text views
 * or in an alert dialog. Both display methods load a string array resource and pass it to the
 * converter. The converter refines conflict codes from the response's conflict fields, then uses
 * the resulting code as an index into that array. A response with httpCode -1 skips the lookup and
 * shows the given connectivity message instead. The converter stores the array it was given in a
 * field, so each instance holds the array from its latest conversion.
 */
package com.talvario.drivewell.model.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.service.CLog;

import java.util.List;

public class ErrorCodeToErrorMessage<T extends AppServerResponse> {

    public final String TAG;

    /**
     * Overwritten on every conversion and read only inside convertErrorCodeToErrorMessage.
     */
    private String[] mErrorCodeStrings;

    public ErrorCodeToErrorMessage(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Returns null when the response has no errorResult or the final code is not a valid index.
     * Index 0 is never used: with a five-entry array, code 3 yields entry 3, while code 0 or 5
     * yields null. The refined code is written back into the response, so the change outlives this
     * call.
     */
    Spanned convertErrorCodeToErrorMessage(T response, String[] errorCodeStrings) {

        mErrorCodeStrings = errorCodeStrings;

        if (response.errorResult != null) {

            int errorCode = response.errorResult.errorCode.getKey();

            CLog.v(TAG, "errorResult=" + response.errorResult);

            // conflict errors are refined by the fields that caused the conflict
            if ((errorCode == 1 || errorCode == 7)
                    && response.errorResult.errorInfo != null && response.errorResult.errorInfo.conflictFields != null) {
                // Field order matters. The last of "username" or "email" in the list wins, so
                // ["username","email"] ends as ALREADY_REGISTERED. A policy_number plus
                // policy_index pair then overrides both.
                List<String> conflictFields = response.errorResult.errorInfo.conflictFields;
                for (String o : response.errorResult.errorInfo.conflictFields) {
                    CLog.v(TAG, "conflictField=" + o);
                    if ("username".equals(o)) {
                        response.errorResult.errorCode = AppServerErrorCode.UNIQUENESS_FAILURE;
                    }
                    if ("email".equals(o)) {
                        response.errorResult.errorCode = AppServerErrorCode.ALREADY_REGISTERED;
                    }
                }
                if (conflictFields.contains("policy_number") && conflictFields.contains("policy_index")) {
                    response.errorResult.errorCode = AppServerErrorCode.POLICY_NOT_UNIQUE;
                }
                // Re-read the key so the index below uses the refined code rather than 1 or 7.
                errorCode = response.errorResult.errorCode.getKey();
            }


            if (mErrorCodeStrings != null && errorCode > 0 && errorCode < mErrorCodeStrings.length) {
                return Html.fromHtml(mErrorCodeStrings[errorCode]);
            }
        }

        return null;
    }


    public void showError(Context context, T response, final ViewGroup layout, TextView text2, TextView text1, int
            messageArrayId, int internetErrorId, int messageArrayId2) {
        CLog.v(TAG, "ErrorReq " + response);
        // A value of -1 marks a response without an HTTP status. Only the connectivity message is
        // shown, and the second line is hidden.
        if (response.httpCode == -1) {
            text1.setText(context.getString(internetErrorId));
            layout.setVisibility(View.VISIBLE);
            text2.setVisibility(View.GONE);
            text1.setVisibility(View.VISIBLE);
        } else {
            String[] strings1 = context.getResources().getStringArray(messageArrayId);
            String[] strings2 = context.getResources().getStringArray(messageArrayId2);
            // The first call may already rewrite the response's code, so the second call starts
            // from the refined code rather than the raw one.
            Spanned validationResult = convertErrorCodeToErrorMessage(response, strings1);
            Spanned validationResult2 = convertErrorCodeToErrorMessage(response, strings2);
            text1.setText(validationResult);
            layout.setVisibility(View.VISIBLE);
            text1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
            text2.setText(validationResult2);
        }
    }

    public void showErrorInDialog(Context context, T response, int messageArrayId, int positiveButtonStringId, int
            titleId, int internetErrorId) {
        Spanned validationResult;
        CLog.v(TAG, "ErrorReq " + response);
        if (response.httpCode == -1) {
            validationResult = Html.fromHtml(context.getString(internetErrorId));
        } else {
            String[] strings = context.getResources().getStringArray(messageArrayId);
            validationResult = convertErrorCodeToErrorMessage(response, strings);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(validationResult);
        builder.setCancelable(true);
        // The button only cancels the dialog. Because the dialog is cancelable, the back key
        // closes it too.
        builder.setPositiveButton(context.getString(positiveButtonStringId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
