/*
 * Stand-in for the Facebook SDK (a sign-in service, which is not rebuilt here): there are no
 * Facebook accounts, so sign-in never completes and no token exists.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
