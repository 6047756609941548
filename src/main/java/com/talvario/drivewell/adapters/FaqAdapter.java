/*
 * Shows FAQ entries as rows with an icon and a title, reusing rows through a ViewHolder cached in
 * each row's tag.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem>
{
	Context context;
	int layoutResourceId;
	ArrayList<FaqItem> data = null;

	public FaqAdapter(Context context, int layoutResourceId, ArrayList<FaqItem> data) {
		super(context,layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row is inflated and its holder built only once, with the title color set at that
		// point; recycled rows just get a new icon and title.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.iconImage = (ImageView) row.findViewById(R.id.row_icon); 
			holder.title = (TextView) row.findViewById(R.id.row_name);
			// The theme-aware getColor exists from API 23 onward; older releases use the plain
			// one.
			if (Build.VERSION.SDK_INT >= 23) {
				holder.title.setTextColor(context.getResources().getColor(R.color.body_text, context.getTheme()));
			} else {
				holder.title.setTextColor(context.getResources().getColor(R.color.body_text));
			}
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag(); 
		}

		FaqItem item = data.get(position);
		// The icon is set as the background resource, so it stretches to the image view's bounds.
		holder.iconImage.setBackgroundResource(item.iconResId);
		holder.title.setText(item.title);
		return row;
	}

	static class ViewHolder {
		ImageView iconImage;
		TextView title; 
	}
}
