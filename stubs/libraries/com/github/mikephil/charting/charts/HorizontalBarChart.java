/*
 * Stand-in for MPAndroidChart's HorizontalBarChart (see Chart): draws each bar from the left edge,
 * its length the entry's value on the left axis range.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class HorizontalBarChart extends Chart<BarData> {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void drawData(Canvas canvas, DataSet<? extends Entry> set) {
        paint.setColor(set.getColor());
        int count = set.getValues().size();
        for (int i = 0; i < count; i++) {
            Entry e = set.getValues().get(i);
            float length = scale(e.getY(), getAxisLeft().getAxisMinimum(), getAxisLeft().getAxisMaximum(), getWidth());
            canvas.drawRect(0, getHeight() * i / (float) count, length, getHeight() * (i + 1) / (float) count, paint);
        }
    }
}
