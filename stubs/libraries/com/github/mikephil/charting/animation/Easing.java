/* Stand-in for MPAndroidChart's Easing (see com.github.mikephil.charting.charts.Chart). */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        Linear, EaseInQuad, EaseOutQuad, EaseInOutQuad
    }
}
