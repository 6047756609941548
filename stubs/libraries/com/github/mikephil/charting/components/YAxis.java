/* Stand-in for MPAndroidChart's YAxis (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
