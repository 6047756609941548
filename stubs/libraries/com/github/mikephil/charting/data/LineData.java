/* Stand-in for MPAndroidChart's LineData (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData(List<ILineDataSet> dataSets) {
        super(toLineDataSets(dataSets));
    }

    private static List<LineDataSet> toLineDataSets(List<ILineDataSet> dataSets) {
        List<LineDataSet> sets = new ArrayList<>();
        for (ILineDataSet set : dataSets) {
            // Sets that are not LineDataSet throw ClassCastException here, while MPAndroidChart
            // accepts any ILineDataSet.
            sets.add((LineDataSet) set);
        }
        return sets;
    }
}
