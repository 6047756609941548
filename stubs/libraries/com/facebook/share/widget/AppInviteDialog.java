/*
 * Stand-in for the Facebook SDK (a sign-in service, which is not rebuilt here): there are no
 * Facebook accounts, so sign-in never completes and no token exists.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/** The Facebook invite dialog: it can't be shown here. */
public class AppInviteDialog {
    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
    }

    public void show(AppInviteContent content) {
    }
}
