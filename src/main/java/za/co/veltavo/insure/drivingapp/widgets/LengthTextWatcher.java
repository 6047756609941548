package za.co.veltavo.insure.drivingapp.widgets;

import android.text.Editable;
import android.text.TextWatcher;

import com.talvario.drivewell.widgets.StandardButtonHelper;

/**
 * A TextWatcher implementation to disable a button if
 * the edit text length doesn't fit within the specified range.
 */
public class LengthTextWatcher implements TextWatcher {
    final int min;
    final int max;
    final StandardButtonHelper button;

    /**
     * Constructs a LengthTextWatcher
     * @param min the minimum length (-1 for infinite)
     * @param max the maximum length (-1 for infinite)
     * @param button the button to enable.  Note if this is null, then
     *               this class will do nothing.
     */
    public LengthTextWatcher(int min, int max, StandardButtonHelper button) {
        this.min=min;
        this.max=max;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s == null) { setEnabled(false); }

        int len = s.length();

        // Both bounds are inclusive, and -1 turns a bound off. With min 3 and max 10, lengths 3 to
        // 10 enable the button.
        if ((min != -1 && len < min)
                ||
            (max != -1 && len > max)) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Enables or disables the button, if there is one.
     * @param isEnabled whether the button should be enabled
     */
    void setEnabled(boolean isEnabled) {
        if (button != null) {
            button.setEnabled(isEnabled);
        }
    }
}
