package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of badges on the profile screen.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
