/* Stand-in for MPAndroidChart's ComponentBase (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
