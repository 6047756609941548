/* Stand-in for MPAndroidChart's BarEntry (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
