/* Stand-in for MPAndroidChart's AxisBase (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float axisMinimum;
    /**
     * If unset, the range stays 0 to 100, while MPAndroidChart derives it from the data.
     */
    private float axisMaximum = 100f;
    private int labelCount = 6;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * Neither clamped nor forced here, while MPAndroidChart clamps the count to 2 to 25.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }
}
