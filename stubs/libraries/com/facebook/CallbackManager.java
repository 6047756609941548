/*
 * Stand-in for the Facebook SDK (a sign-in service, which is not rebuilt here): there are no
 * Facebook accounts, so sign-in never completes and no token exists.
 */
package com.facebook;

import android.content.Intent;

/** Holds the callbacks of sign-in and dialogs; no Facebook activity ever returns a result. */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
