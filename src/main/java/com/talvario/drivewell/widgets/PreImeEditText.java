package com.talvario.drivewell.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.talvario.drivewell.model.bus.BusProvider;

/**
 * An edit text that reports the back key on the bus before the keyboard consumes it, so the
 * screen learns that the keyboard is closing.
 */
public class PreImeEditText extends AppCompatEditText {

    public PreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            BusProvider.getInstance().post(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
