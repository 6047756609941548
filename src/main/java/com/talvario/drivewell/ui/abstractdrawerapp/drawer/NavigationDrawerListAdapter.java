/*
 * Binds NavigationDrawerItem objects to the rows of a drawer list. getView reuses a recycled row
 * when one is passed in and otherwise inflates the common row layout. It then fills the icon,
 * title, optional background and counter from the item at that position. The activity is kept so
 * the adapter can get the layout inflater.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.veltavo.insure.drivingapp.R;

/**
 * NavigationDrawerListAdapter.java
 *
 * Responsible for adapting a set of NavigationDrawerItems into the resources required for its
 * type and view.
 */
public class NavigationDrawerListAdapter extends ArrayAdapter<NavigationDrawerItem> {

    public static String TAG = "NavigationDrawerListAdapter";

    final Activity mActivity;

    public NavigationDrawerListAdapter(final Activity appCompatActivity,
                                       final List<NavigationDrawerItem> navigationDrawerItems) {
        super(appCompatActivity,
                R.layout.main_drawer_list_item_common,
                navigationDrawerItems);
        mActivity = appCompatActivity;
    }

    public void refreshCounts(){
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;

        // Reusing convertView avoids inflating a new row for every position. Inflating with a null
        // parent means the root layout params from the XML are not applied.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.main_drawer_list_item_common, null);

        } else {
            view = convertView;
        }

        // Views are looked up on each call because no holder is cached on the row.
        ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);
        TextView txtMsg = (TextView) view.findViewById(R.id.counter);
        NavigationDrawerItem item = getItem(position);

        imgIcon.setImageResource(item.getIcon());
        txtTitle.setText(item.getTitle());

        if (item.getBackground() != null) {
            view.setBackgroundResource(item.getBackground());
        }

        // Both branches set visibility because a recycled row may still show the counter from a
        // previous item.
        if (item.getMessage() != null) {
            txtMsg.setText(item.getMessage());
            txtMsg.setVisibility(View.VISIBLE);
        } else {
            txtMsg.setVisibility(View.GONE);
        }

        return view;
    }
}
