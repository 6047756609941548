/*
 * Each page's values travel in the fragment's argument bundle, which the framework keeps and
 * restores when it re-creates the fragment. A pager page made through newInstance therefore shows
 * the same tip after a configuration change. onCreateView only reads the bundle back into the
 * inflated layout.
 */
package com.talvario.drivewell.indicator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;

/**
 * One page of the driving tips pager: a heading, the tip's picture and title, and the server's
 * tip text.
 */
public class TipsTutorialFragment extends Fragment {

    private static final String ARG_TOP_TITLE = "topTitle";
    private static final String ARG_ICON = "icon";
    private static final String ARG_MAIN_TITLE = "mainTitle";
    private static final String ARG_TEXT = "text";

    /**
     * The three ints are string and drawable resource ids; text is shown as given and may be null.
     */
    public static TipsTutorialFragment newInstance(int topTitleResId, int iconResId, int mainTitleResId, String text) {
        TipsTutorialFragment fragment = new TipsTutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TOP_TITLE, topTitleResId);
        args.putInt(ARG_ICON, iconResId);
        args.putInt(ARG_MAIN_TITLE, mainTitleResId);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_tips_tutorial, container, false);
        // This assumes the fragment was made through newInstance; without that, getArguments
        // returns null and the reads below fail.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.tipTopTitle)).setText(args.getInt(ARG_TOP_TITLE));
        ((ImageView) view.findViewById(R.id.tipImage)).setImageResource(args.getInt(ARG_ICON));
        ((TextView) view.findViewById(R.id.tipMainTitle)).setText(args.getInt(ARG_MAIN_TITLE));
        ((TextView) view.findViewById(R.id.tipText)).setText(args.getString(ARG_TEXT));
        return view;
    }
}
