/* Stand-in for MPAndroidChart's Legend (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
