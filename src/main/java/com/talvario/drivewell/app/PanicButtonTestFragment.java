/*
 * Shows the fragment_under_construction layout under the panic button title. Both resource ids are
 * set in the constructor, so they are in place before any lifecycle callback runs.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

public class PanicButtonTestFragment extends DwFragment {
    public static final String TAG = "PanicButtonTestFragment";
    public static final String ARG_IS_PANIC_ENABLED = "ARG_IS_PANIC_ENABLED";

    public static PanicButtonTestFragment newInstance() {
        PanicButtonTestFragment fragment = new PanicButtonTestFragment();
        return fragment;
    }

    public PanicButtonTestFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.panic_button_screen_title;
    }
}
