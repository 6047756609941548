/*
 * setViewPager attaches the view to a pager, and the view then listens to that pager itself while
 * forwarding each callback to at most one extra listener. The page position and scroll offset are
 * kept in fields, and every change calls invalidate. onDraw then works out the whole layout again
 * from the view's size and the adapter's count. mSnap chooses which callback moves the filled
 * circle.
 */
package com.talvario.drivewell.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page, with the current page filled. Without snap the filled circle
 * slides along while the pages scroll; with snap it moves once a page is selected.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;
    private boolean mSnap;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPageFill.setColor(Color.LTGRAY);
        mFill.setColor(Color.DKGRAY);
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaching from the previous pager stops it from calling back into this view after a
        // switch.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        // The argument must not be null, because the next line adds a listener to it.
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // The view starts at the pager's current item, so it is right before any scroll happens.
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Halfway from page 2 to page 3, the pager reports position 2 and offset 0.5, so the
        // filled circle is drawn midway between them.
        if (!mSnap) {
            mCurrentPage = position;
            mPageOffset = positionOffset;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // In snap mode mPageOffset is never updated, and onDraw ignores it.
        if (mSnap) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /** As wide as it is allowed; as high as a circle of 4 dp radius. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 8 dp is the diameter of a circle with a 4 dp radius; at density 2.0 that is 16 px.
        int height = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // The radius is the smaller of half the height and the width divided by three times the
        // count, so circles spaced three radii apart fit. For example, width 300, height 16 and
        // count 5 give min(8, 20) = 8, a spacing of 24 and a left of (300 - 96) / 2 = 102.
        float radius = Math.min(getHeight() / 2f, getWidth() / (count * 3f));
        float spacing = radius * 3;
        float left = (getWidth() - spacing * (count - 1)) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, centerY, radius, mPageFill);
        }
        // The filled circle is drawn last, on top of the empty circle for the current page.
        float current = mSnap ? mCurrentPage : mCurrentPage + mPageOffset;
        canvas.drawCircle(left + current * spacing, centerY, radius, mFill);
    }
}
