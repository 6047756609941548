/*
 * Binds parallel lists to rows of a transportation-mode picker: titleList supplies each row's
 * text, the TypedArray the drawable at the same index, and modeList the mode that getMode returns
 * for a position. The row count comes from titleList alone, so the other two must hold at least as
 * many entries. With the dummy flag set, the row second from the end is reported as disabled.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.UserTransportationMode;

import java.util.List;

/**
 * Adapter for transportation modes, showing a title and an image per item
 */

public class TransportationModeAdapter extends BaseAdapter {
    List<String> titleList;
    TypedArray drawableResIs;
    List<UserTransportationMode> modeList;
    Context context;

    boolean dummyItem;

    public TransportationModeAdapter(Context context,
                                     List<String> title, TypedArray images, List<UserTransportationMode> modeList,
                                     boolean dummyInclude) {
        super();
        this.titleList = title;
        this.drawableResIs = images;
        this.modeList = modeList;
        this.context = context;
        this.dummyItem = dummyInclude;

    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    /**
     * No item object is exposed; callers map a position to its mode through getMode instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    UserTransportationMode getMode(int pos) {
        return modeList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        ImageView image;
        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // holder pattern
        ViewHolder holder = null;
        // Inflate the row and cache its two views in a holder only when there is no recycled view
        // to reuse.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(
                    R.layout.transportation_mode_item, null);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView
                    .findViewById(R.id.trans_mode_image);
            holder.title = (TextView) convertView
                    .findViewById(R.id.trans_mode_title);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        holder.title.setText(titleList.get(position));
        // The drawable is read from the TypedArray by row index, so its order must match
        // titleList.
        holder.image.setImageDrawable(drawableResIs.getDrawable(position));
        return convertView;
    }

    /**
     * Example: with five titles and dummyItem set, position 3 is disabled while positions 0, 1, 2
     * and 4 stay selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        //With a dummy item, the second last item is not selectable
        if (dummyItem) return position != titleList.size() - 2;
        return true;
    }

}
