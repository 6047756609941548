/* Stand-in for MPAndroidChart's LineChart (see Chart): draws the first data set as a polyline. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the data's own range, ignoring axis limits, and draws no circles or fill, unlike
     * MPAndroidChart.
     */
    @Override
    void drawData(Canvas canvas, DataSet<? extends Entry> set) {
        List<? extends Entry> values = set.getValues();
        paint.setColor(set.getColor());
        for (int i = 1; i < values.size(); i++) {
            Entry a = values.get(i - 1);
            Entry b = values.get(i);
            canvas.drawLine(scale(a.getX(), set.getXMin(), set.getXMax(), getWidth()),
                    getHeight() - scale(a.getY(), set.getYMin(), set.getYMax(), getHeight()),
                    scale(b.getX(), set.getXMin(), set.getXMax(), getWidth()),
                    getHeight() - scale(b.getY(), set.getYMin(), set.getYMax(), getHeight()), paint);
        }
    }
}
