/*
 * Extends ListView with a flag that, when cleared, stops the list from claiming touches and makes
 * it drop move events, so a chart row can handle drags itself.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list of trend charts. Scrolling can be switched off while a drag moves a chart's highlight.
 */
public class GraphListView extends ListView {

    private boolean mScrollingEnabled = true;

    public GraphListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off the list never intercepts, so the gesture stays with the child under
        // the finger.
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollingEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
