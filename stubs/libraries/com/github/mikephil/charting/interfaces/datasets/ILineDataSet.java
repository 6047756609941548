/* Stand-in for MPAndroidChart's ILineDataSet (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
