package com.talvario.drivewell.indicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Follows the pager's pages from now on.
     */
    void setViewPager(ViewPager view);

    /**
     * The indicator listens to the pager itself, so other listeners are set here instead.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
