package com.talvario.drivewell.model.util;

import android.util.Patterns;

/**
 * Email address checks for the sign-in, registration and profile forms.
 */
public class EmailUtils {

    private EmailUtils() {
    }

    /**
     * True for a non-empty address that matches Android's email pattern, such as a@b.co.
     */
    public static boolean isValidEmail(CharSequence email) {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
