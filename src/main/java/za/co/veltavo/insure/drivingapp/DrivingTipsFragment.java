/*
 * Shows a list of driving tips, each with a numbered, coloured title, an icon and body text,
 * styled according to the tip's numeric type. On resume it asks the account manager to load the
 * stored tips and also to pull newer ones. Results reach onTipsChanged as DrivingTips events,
 * which rebuilds the adapter and shows or hides an empty-state label. That handler relies on
 * listView and emptyTextView, which are only looked up in onActivityCreated. A failed response
 * that is not cached is ignored, so the list already on screen stays.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public final class DrivingTipsFragment extends BaseFragment {
    ArrayAdapter<DrivingTip> adapter;
    ListView listView;
    LayoutInflater inflater;
    TextView emptyTextView;

    public static DrivingTipsFragment newInstance() {
        return new DrivingTipsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.driving_tips_layout;
        mTitleResId = R.string.menu_driving_tips;
    }

    /**
     * Styling for each tip category: an id, an icon drawable, an icon background, a title format
     * string and a title colour. getTip chooses a constant with its own switch rather than by
     * reading id.
     */
    enum Tip {

        PHONE_USE(1, R.drawable.tab_phone_movement, R.drawable.purple_rounded_rectangle, R.string.drive_tip_phone_movement, R.color.di_purple),
        BRAKING(2, R.drawable.tab_brake, R.drawable.light_orange_rounded_rectangle, R.string.drive_tip_braking, R.color.di_light_orange),
        CORNERING(3, R.drawable.tab_cornering, R.drawable.dark_green_rounded_rectangle, R.string.drive_tip_cornering, R.color.di_dark_green),
        ACCEL(4, R.drawable.tab_accel, R.drawable.light_green_rounded_rectangle, R.string.drive_tip_accel, R.color.di_light_green),
        SPEEDING(5, R.drawable.tab_speeding, R.drawable.dark_orange_rounded_rectangle, R.string.drive_tip_speeding, R.color.di_dark_orange),
        NIGHT(6, R.drawable.tab_cornering, R.drawable.red_rounded_rectangle, R.string.drive_tip_night, R.color.di_red);

        private int id;
        private int icon;
        private int icon_background;
        private int title;
        private int title_color;

        Tip(int id, int icon, int icon_background, int title, int title_color) {
            this.id = id;
            this.icon = icon;
            this.icon_background = icon_background;
            this.title = title;
            this.title_color = title_color;
        }
    }

    /**
     * Maps a numeric tip type to its styling; any other number, such as 0 or 7, falls back to
     * PHONE_USE, so an unexpected type still renders.
     */
    Tip getTip(int cmtId) {
        Tip tip;
        switch (cmtId) {
            case 1:
                tip = Tip.PHONE_USE;
                break;
            case 2:
                tip = Tip.BRAKING;
                break;
            case 3:
                tip = Tip.CORNERING;
                break;
            case 4:
                tip = Tip.ACCEL;
                break;
            case 5:
                tip = Tip.SPEEDING;
                break;
            case 6:
                tip = Tip.NIGHT;
                break;
            default:
                tip = Tip.PHONE_USE;
        }
        return tip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v("DrivingTipsFragment", "onActivityCreated");

        listView = (ListView) mActivity.findViewById(R.id.drivingTipsListView);
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts with an empty list so the view has an adapter before the first tips event
        // arrives.
        ArrayList<DrivingTip> tips = new ArrayList<>();
        adapter = createAdapter(tips);
        emptyTextView = (TextView) mActivity.findViewById(R.id.drivingTipsEmptyTextView);
        listView.setAdapter(adapter);
    }

    private ArrayAdapter createAdapter(ArrayList<DrivingTip> tips) {
        return new ArrayAdapter<DrivingTip>(mActivity, R.layout.driving_tip_item_layout, tips) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                DrivingTip t = getItem(position);
                // A recycled row is reused when one is passed in, and a new row is inflated only
                // when view is null.
                if (view == null) {
                    view = LayoutInflater.from(mActivity).inflate(R.layout.driving_tip_item_layout, parent, false);

                }
                TextView title = (TextView) view.findViewById(R.id.titleTextView);
                TextView body = (TextView) view.findViewById(R.id.bodyTextView);
                ImageView icon = (ImageView) view.findViewById(R.id.iconImageView);

                body.setText(t.tipText);
                // tipType is a numeric string; for example "3" gives CORNERING, while a
                // non-numeric value throws NumberFormatException here.
                Tip tip = getTip(Integer.parseInt(t.tipType));

                // The title resource is a format string that receives the one-based row number, so
                // position 0 is shown as 1.
                title.setText(String.format(getString(tip.title), position + 1));
                title.setBackgroundColor(getResources().getColor(tip.title_color));
                icon.setImageResource(tip.icon);
                icon.setBackgroundResource(tip.icon_background);
                return view;
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v("DrivingTipsFragment", "onResume()");
        mModel.getAccountManager().loadDrivingTips();

        mModel.getAccountManager().pullDrivingTips(Delay.OK, null);  // also fetch the latest available
    }

    @Subscribe
    public void onTipsChanged(DrivingTips dts) {
        CLog.d("DrivingTipsFragment", "onTipsChanged " + dts);

        // A response that is neither cached nor successful is dropped, leaving the current list
        // and label as they are; a cached result is shown even when isSuccess is false.
        if (!dts.isCached() && !dts.isSuccess) {
            CLog.v("DrivingTipsFragment", "onTipsChanged: ignoring network failure");
        }
        else {
            ArrayList<DrivingTip> tips = new ArrayList<>();

            if (dts != null) {
                for (DrivingTip t : dts.tips) {
                    // The type is read only so that it can be logged; every tip is added whatever
                    // its type.
                    DrivingTip.DrivingTipType type = t.getTipType();
                    tips.add(t);
                    CLog.d("DrivingTipsFragment", "type=" + type);
                }
            }

            // Each event builds a fresh adapter over a new list, which replaces the previous
            // contents rather than merging with them.
            adapter = createAdapter(tips);
            listView.setAdapter(adapter);

            // INVISIBLE hides the label while keeping its space in the layout; when there are zero
            // tips the label is shown.
            if (tips.size()> 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            }
            else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v("DrivingTipsFragment", "onPause()");
    }
}
