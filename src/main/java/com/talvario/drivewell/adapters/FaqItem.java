package com.talvario.drivewell.adapters;

/**
 * One entry of the FAQ list: its title and icon, and the marketing handle of its answer.
 */
public class FaqItem {
    public final String title;
    public final int iconResId;
    public final String handle;

    public FaqItem(String title, int iconResId, String handle) {
        this.title = title;
        this.iconResId = iconResId;
        this.handle = handle;
    }
}
