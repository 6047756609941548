/*
 * Fills badge rows, each with a title, a progress indicator and an achievement image, from a list
 * of Badge objects. Each row's badge first passes through MarketingMaterialsManager.fill. The
 * result feeds both the row and the BadgeDialog opened on a tap. A boolean resource read at
 * construction fixes, for the adapter's lifetime, whether progress shows as a ProgressBar or as a
 * RatingBarAdapter image.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Badge adapter
 */
public class BadgeAdapter extends BaseAdapter {
    public static String TAG = "BadgeAdapter";
    /**
     * Held by reference, so getCount and getView see later changes to the caller's list; positions
     * index straight into it.
     */
    final List<Badge> badges;
    final Context context;
    final TabActivity mActivity;
    final Model mModel;
    final boolean mDisplayBadgeProgressAsBar;
    /**
     * Created only when the resource selects image progress; it stays null in bar mode, where
     * getView never uses it.
     */
    RatingBarAdapter mRatingAdapter;

    public BadgeAdapter(final Context context, final List<Badge> badges, final TabActivity sawActivity, final Model model) {
        super();

        this.badges = badges;
        this.context = context;
        mActivity = sawActivity;
        mModel = model;

        mDisplayBadgeProgressAsBar = context.getResources().getBoolean(R.bool.displayBadgeProgressAsBar);

        if (!mDisplayBadgeProgressAsBar) {
            mRatingAdapter = new RatingBarAdapter(this.context, R.drawable.pin_above_rating_no_data);
        }
    }

    /*  (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows already carry their ViewHolder in the tag, so the findViewById lookups run
        // only once per inflated row.
        View view = convertView;
        ViewHolder h;

        // re-use an existing view, if one is available
        // otherwise create a new one
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.badge_item, null);
            h = new ViewHolder();
            h.badgeImage = (ImageView) view.findViewById(R.id.badge_image);
            h.badgeTitle = (TextView) view.findViewById(R.id.badge_title);
            h.badgeProgressImage = (ImageView) view.findViewById(R.id.badge_progressbar_image);
            h.badgeProgressBar = (ProgressBar) view.findViewById(R.id.badge_progressbar_bar);
            view.setTag(h);
        } else {
            h = (ViewHolder) view.getTag();
        }

        Badge bb = badges.get(position);

        // keep the original badge when no marketing material is available
        Badge filled = MarketingMaterialsManager.get(mActivity).fill(bb);
        if (filled != null)
            bb = filled;

        if (bb.title == null)
            h.badgeTitle.setText(R.string.badge_title_not_available);
        else
            h.badgeTitle.setText(bb.title);


        if (mDisplayBadgeProgressAsBar) {
            // Progress goes on the bar as given, and secondary progress at 100 draws the full
            // track behind it.
            h.badgeProgressBar.setProgress(bb.progress);
            h.badgeProgressBar.setSecondaryProgress(100);
            h.badgeProgressBar.setVisibility(View.VISIBLE);

            h.badgeProgressImage.setVisibility(View.GONE);

        } else {
            mRatingAdapter.setProgress(bb.progress, h.badgeProgressImage);

            h.badgeProgressImage.setVisibility(View.VISIBLE);
            h.badgeProgressBar.setVisibility(View.GONE);
        }


        // Achieved badges load their image from achievedUrl; if that URL is null, the no-data
        // drawable is set right after the load call. Unachieved badges always get the no-data
        // drawable.
        if (bb.isAchieved()) {
            Picasso.with(mActivity.getApplicationContext())                 // TODO is app context ok here?
                    .load(bb.achievedUrl)
                    .fit()
                    .into(h.badgeImage);

            if (bb.achievedUrl == null) {
                h.badgeImage.setImageResource(R.drawable.achievement_no_data);
            }

        } else {
            h.badgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        // add click listener to view
        final Badge shownBadge = bb;
        // The listener is replaced on every bind, so a recycled row opens the dialog for its
        // current badge rather than the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog reads the same marketing-filled badge shown in the row. mActivity
                // must also be a DwApp, or the cast throws ClassCastException.
                FragmentManager fm = mActivity.getSupportFragmentManager();
                BadgeDialog badgeDialog = BadgeDialog.newInstance(shownBadge.title, shownBadge.text,
                        shownBadge.achievedUrl, shownBadge.summary, shownBadge.isAchieved(),
                        mActivity.getApplicationContext(), mModel, ((DwApp) mActivity).isShareEnabled());
                badgeDialog.show(fm, TAG);
                // The same dialog instance is also posted to the BusProvider bus after it is
                // shown.
                BusProvider.getInstance().post(badgeDialog);
            }
        });

        return view;
    }

    static class ViewHolder {
        ImageView badgeImage;
        TextView badgeTitle;
        ImageView badgeProgressImage;
        ProgressBar badgeProgressBar;
    }


    @Override
    public int getCount() {
        // Row count tracks the list's current size.
        return badges.size();
    }


    @Override
    public Object getItem(int position) {
        return null;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }
}
