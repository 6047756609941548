package com.talvario.drivewell.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * This help makes a standard button work with the rest of the app.  We want to use it as a button
 * with a consistent look and feel throughout the app, and it helps to wrap up the logic with a
 * helper.
 *   - accepts clicks on the layout, not the text
 *     - disables both the layout and the text
 *   - has a progress bar for when operations are in progress
 *     - progress bar make button disabled
 */
public class StandardButtonHelper {
    /**
     * The layout takes clicks and holds the enabled state. The text is enabled and disabled along
     * with it. The progress bar is only shown or hidden.
     */
    final ViewGroup mLayout;
    final ProgressBar mProgress;
    final TextView mText;

    public StandardButtonHelper(View parent, int layoutId, int textId, int progressId) {
        mLayout = (ViewGroup) parent.findViewById(layoutId);
        mText = (TextView) parent.findViewById(textId);
        mProgress = (ProgressBar) parent.findViewById(progressId);
    }

    public TextView getText() {
        return mText;
    }

    public void setEnabled(boolean enabled) {
        mLayout.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    /**
     * Reads only the layout, which setEnabled keeps in step with the text.
     */
    public boolean isEnabled() {
        return mLayout.isEnabled();
    }

    /**
     * Loading disables the button. Progress uses INVISIBLE rather than GONE, so its space in the
     * layout stays reserved.
     */
    public void setLoading(boolean enabled) {
        setEnabled(!enabled);
        mProgress.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVisibility(int visibility) {
        mLayout.setVisibility(visibility);
    }

    public void performClick() {
        mLayout.performClick();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mLayout.setOnClickListener(onClickListener);
    }
}
