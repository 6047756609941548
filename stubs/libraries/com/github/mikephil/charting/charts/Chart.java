/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves. Only the
 * members this app calls are here. The chart keeps its data and draws it as plain lines or bars;
 * touch highlighting picks the entry nearest to the touched x position.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private OnChartValueSelectedListener selectionListener;
    private Highlight[] highlighted;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * This and the next four setters ignore their argument, so touch, scale, drag and highlight
     * gestures stay unchanged here, unlike MPAndroidChart.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /**
     * The gesture listener is dropped, so none of its callbacks ever run here.
     */
    public void setOnChartGestureListener(OnChartGestureListener listener) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * Redraws at once with no animation over the duration, unlike MPAndroidChart.
     */
    public void animateY(int durationMillis, com.github.mikephil.charting.animation.Easing.EasingOption easing) {
        invalidate();
    }

    /** The entry whose x is nearest to the touched position, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        // Searches only the first data set, while MPAndroidChart considers every set.
        if (mData == null || mData.getDataSetCount() == 0 || getWidth() == 0) {
            return null;
        }
        DataSet<? extends Entry> set = mData.getDataSetByIndex(0);
        float xValue = set.getXMin() + (set.getXMax() - set.getXMin()) * x / getWidth();
        Entry nearest = null;
        for (Entry e : set.getValues()) {
            if (nearest == null || Math.abs(e.getX() - xValue) < Math.abs(nearest.getX() - xValue)) {
                nearest = e;
            }
        }
        return nearest == null ? null : new Highlight(nearest.getX(), nearest.getY(), 0);
    }

    public void highlightValue(Highlight highlight, boolean callListener) {
        highlighted = highlight == null ? null : new Highlight[]{highlight};
        if (callListener && selectionListener != null) {
            if (highlight == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(entryFor(highlight), highlight);
            }
        }
        invalidate();
    }

    public void highlightValues(Highlight[] highlights) {
        highlighted = highlights;
        invalidate();
    }

    private Entry entryFor(Highlight highlight) {
        for (Entry e : mData.getDataSetByIndex(highlight.getDataSetIndex()).getValues()) {
            if (e.getX() == highlight.getX()) {
                return e;
            }
        }
        return null;
    }

    /** Maps a value on the axis range to a position along a side of the given length. */
    protected float scale(float value, float min, float max, float length) {
        return max == min ? length / 2 : (value - min) / (max - min) * length;
    }

    /**
     * Only the first data set is drawn, and the description, legend, axes and highlights are never
     * drawn, unlike MPAndroidChart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData != null && mData.getDataSetCount() > 0) {
            drawData(canvas, mData.getDataSetByIndex(0));
        }
    }

    abstract void drawData(Canvas canvas, DataSet<? extends Entry> set);
}
