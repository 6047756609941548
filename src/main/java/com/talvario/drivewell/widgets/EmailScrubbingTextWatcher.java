package com.talvario.drivewell.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes whitespace from an email field as it is typed or pasted, since an address cannot
 * contain any.
 */
public class EmailScrubbingTextWatcher implements TextWatcher {

    /**
     * @param editText the field this watcher is added to
     */
    public EmailScrubbingTextWatcher(EditText editText) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                // Deleting calls this watcher again, and that nested pass removes the rest.
                s.delete(i, i + 1);
                return;
            }
        }
    }
}
