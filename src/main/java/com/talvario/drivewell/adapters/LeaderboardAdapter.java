/*
 * Backs an ExpandableListView of leaderboard users. Each group row shows one TopUser's rank, name,
 * score, distance and description; when expansion is enabled, each group has a single child row
 * with that user's photo, name and up to four badges. Group and child views are recycled through
 * holders stored as view tags, so every bind must reset each field it may have set for an earlier
 * user. Expand and collapse callbacks add and remove users in a shared set that getGroupView reads
 * to tint expanded rows. Every Picasso request carries TAG, so those loads can be paused or
 * cancelled together as one group.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Leaderboard;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;

public class LeaderboardAdapter extends BaseExpandableListAdapter {
    /**
     * Besides naming the class, this is the tag on every Picasso request here and the fragment tag
     * used when a badge dialog is shown.
     */
    public static String TAG = "LeaderboardAdapter";

    private DwApp mApp;

    /**
     * View lookups for a group row, kept as the row view's tag so that a recycled row skips
     * findViewById on later binds.
     */
    static class FriendHolder {
        TextView state;
        TextView rank; // simply a number
        TextView name; // simply a string
        TextView score; // a number
        TextView miles; // a number
        TextView info; // description text
    }

    /* Holder for the expanded child row (photo, name, badges) */
    static class FriendChildHolder {
        RoundedImageView photo;
        TextView username;
        ImageView badge0;
        ImageView badge1;
        ImageView badge2;
        ImageView badge3;
        LinearLayout achievementsContainer;
    }

    /**
     * Indexed directly by group position in every callback, so group count, rows and expansion
     * tracking all read this list as it stands at call time.
     */
    private List<Leaderboard.TopUser> topUsers;
    private ExpandableListView mListView;
    private boolean mIsPhotoEnabled;
    private boolean mIsAddFriendsEnabled;

    // Whether groups can be expanded to show a child row
    private boolean areElementsExpandable;

    // Users whose rows are expanded, used for highlighting
    private HashSet<Leaderboard.TopUser> expandedUsers;

    public LeaderboardAdapter(DwApp app, ExpandableListView listView, List<Leaderboard.TopUser> topUsers, boolean areElementsExpandable) {
        mApp = app;
        mListView = listView;
        this.topUsers = topUsers;
        this.areElementsExpandable = areElementsExpandable;
        // Starts empty, so no row is highlighted until onGroupExpanded has run for it.
        expandedUsers = new HashSet<>();

        Resources resources = mApp.getResources();
        // Read once here, so the photo setting stays fixed for this adapter's lifetime; the badge
        // setting, by contrast, is re-read on every child bind.
        mIsPhotoEnabled = resources.getBoolean(R.bool.isProfilePictureEnabled);
    }


    // info about the nested child (achievements)
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Only the group position picks the data: each group has a single child, so childPosition
        // plays no part.
        final Leaderboard.TopUser topUser = topUsers.get(groupPosition);

        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cv = convertView;
        FriendChildHolder holder;

        // Inflating with attachToRoot false leaves attaching the row to the list view itself.
        if (cv == null)
            cv = inflater.inflate(R.layout.leaderboard_child_item, parent, false);

        // A recycled view already carries its holder; a freshly inflated one has its views looked
        // up once and the holder stored as its tag.
        if (cv.getTag() != null)
            holder = (FriendChildHolder) cv.getTag();
        else {
            holder = new FriendChildHolder();
            holder.photo = (RoundedImageView) cv.findViewById(R.id.leaderboardItemPhoto);
            holder.username = (TextView) cv.findViewById(R.id.leaderboardItemUsername);
            holder.badge0 = (ImageView) cv.findViewById(R.id.leaderboardItemBadge0);
            holder.badge1 = (ImageView) cv.findViewById(R.id.leaderboardItemBadge1);
            holder.badge2 = (ImageView) cv.findViewById(R.id.leaderboardItemBadge2);
            holder.badge3 = (ImageView) cv.findViewById(R.id.leaderboardItemBadge3);
            holder.achievementsContainer = (LinearLayout) cv.findViewById(R.id.lin_achievements_container);

            cv.setTag(holder);
        }

        //Loading the photo
        if (mIsPhotoEnabled) {
            if (topUser.photoUrl != null) {
                // The placeholder shows while the URL loads; with a null URL the default drawable
                // is loaded directly instead.
                Picasso
                        .with(mApp)
                        .load(topUser.photoUrl)
                        .tag(TAG)
                        .placeholder(R.drawable.photo_default)
                        .into(holder.photo);
            } else {
                Picasso
                        .with(mApp)
                        .load(R.drawable.photo_default)
                        .tag(TAG)
                        .into(holder.photo);
            }

            holder.photo.setVisibility(View.VISIBLE);
        } else {
            holder.photo.setVisibility(View.GONE);
        }

        //Loading badges
        boolean achievementsEnabled = mApp.getResources().getBoolean(R.bool.enableBadges);
        // All four slots are filled or reset on each bind, so a recycled child row never keeps
        // another user's badge image or click handler.
        if (achievementsEnabled) {
            fillBadge(0, topUser.badges, holder.badge0);
            fillBadge(1, topUser.badges, holder.badge1);
            fillBadge(2, topUser.badges, holder.badge2);
            fillBadge(3, topUser.badges, holder.badge3);
        } else {
            holder.achievementsContainer.setVisibility(View.GONE);
        }

        holder.username.setText(topUser.name);

        return cv;
    }

    /**
     * Binds slot n from the user's badge list. A null list, a list with n or fewer entries, or a
     * null entry all fall back to the no-data image. Example: with two badges, slots 0 and 1 show
     * them and slots 2 and 3 get the placeholder.
     */
    void fillBadge(int n, List<Badge> badges, ImageView badgeView) {
        if (badges != null && (badges.size() > n) && (badges.get(n) != null)) {
            final Badge badge = badges.get(n);

            // Called on the badge before achievedUrl and the dialog texts are read below, so
            // anything it sets on the badge is what gets shown.
            MarketingMaterialsManager.get(mApp).fill(badge);

            // fit() scales the loaded image to the ImageView's measured size.
            Picasso
                    .with(mApp)
                    .load(badge.achievedUrl)
                    .tag(TAG)
                    .fit()
                    .into(badgeView);

            // The listener captures this badge; a tap shows a dialog for it through the app's
            // support fragment manager, then posts the dialog instance on the event bus.
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = mApp.getSupportFragmentManager();
                    BadgeDialog badgeDialog = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, true, mApp.getApplicationContext(), mApp.getModel(), false);
                    badgeDialog.show(fm, TAG);
                    BusProvider.getInstance().post(badgeDialog);
                }
            });
        } else {
            Picasso
                    .with(mApp)
                    .load(R.drawable.achievement_no_data)
                    .tag(TAG)
                    .into(badgeView);
            // Clearing the listener keeps a recycled view that used to hold a badge from opening
            // that old badge's dialog.
            badgeView.setOnClickListener(null);
        }
    }

    /**
     * Returning 0 leaves groups with nothing to expand; otherwise each group has exactly one
     * child, built by getChildView.
     */
    public int getChildrenCount(int groupPosition) {
        if (!areElementsExpandable)
            return 0;
        else
            return 1; // 1 entry per section in the list all the time
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No child object is exposed; getChildView reads topUsers directly by group position.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * One group per user in the list.
     */
    public int getGroupCount() {
        return topUsers.size();
    }

    public Object getGroup(int groupPosition) {
        return null;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Called by the list view when a group opens; the user added here is what getGroupView checks
     * to choose the highlight background. Ignored when rows are not expandable.
     */
    public void onGroupExpanded(int groupPosition) {
        if (!areElementsExpandable)
            return;
        expandedUsers.add(topUsers.get(groupPosition));
    }

    public void onGroupCollapsed(int groupPosition) {
        if (!areElementsExpandable)
            return;
        expandedUsers.remove(topUsers.get(groupPosition));
    }

    // information about the group row (rank, name, score, distance)
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Leaderboard.TopUser topUser = topUsers.get(groupPosition);
        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cv = convertView;
        FriendHolder holder;

        // Same recycling pattern as the child view: inflate only when no view is offered, then
        // look up the holder once and cache it as the tag.
        if (cv == null)
            cv = inflater.inflate(R.layout.leaderboard_item, parent, false);

        if (cv.getTag() != null)
            holder = (FriendHolder) cv.getTag();
        else {
            holder = new FriendHolder();
            holder.rank = (TextView) cv.findViewById(R.id.leaderboardItemRank);
            holder.name = (TextView) cv.findViewById(R.id.leaderboardItemName);
            holder.score = (TextView) cv.findViewById(R.id.leaderboardItemScore);
            holder.info = (TextView) cv.findViewById(R.id.leaderboardItemDescription);
            holder.miles = (TextView) cv.findViewById(R.id.leaderboardItemMiles);
            cv.setTag(holder);
        }

        // Highlight element if it's expanded
        if (expandedUsers.contains(topUser))
            cv.setBackgroundColor(ContextCompat.getColor(mApp, R.color.light_gray_4));
        else
            cv.setBackgroundColor(ContextCompat.getColor(mApp, R.color.leaderboard_row_bg));

        // By default things use the body text color, "You" is highlighted
        int tc = ContextCompat.getColor(mApp, R.color.body_text);
        int you = ContextCompat.getColor(mApp,R.color.highlighted_text);
        int mc = ContextCompat.getColor(mApp,R.color.mileage_text);

        // Any non-null isYou, whatever its value, marks the user's own row. That row gets the
        // highlight colour on all text, including the distance, and bold rank, name and score.
        if (topUser.isYou != null)
            tc = you;

        holder.rank.setTextColor(tc);
        holder.name.setTextColor(tc);
        holder.score.setTextColor(tc);
        holder.info.setTextColor(tc);

        mc = topUser.isYou == null ? mc : you;

        holder.miles.setTextColor(mc);

        int style = topUser.isYou != null ? Typeface.BOLD : Typeface.NORMAL;

        holder.rank.setTypeface(null, style);
        holder.name.setTypeface(null, style);
        holder.score.setTypeface(null, style);

        // Concatenating with an empty string turns the rank number into text; a null rank shows
        // the no-rank string, which a null score below also uses.
        if (topUser.rank != null)
            holder.rank.setText(topUser.rank + "");
        else
            holder.rank.setText(R.string.leaderboard_no_rank);

        holder.name.setText(topUser.name);

        if (topUser.score != null) {
            if (topUser.score == 100)
                holder.score.setText("100");
            else
                holder.score.setText(topUser.score + "");
        } else {
            holder.score.setText(R.string.leaderboard_no_rank);
        }
        
        // Setting the distance
        boolean preferMiles = mApp.isMilesPreferred();

        // Miles come from multiplying by 0.621371 and rounding, so 100 becomes 62; kilometres are
        // truncated down to a multiple of ten, so 137 becomes 130. A zero or negative distance
        // shows the low-distance string, and a null distance hides the view.
        if (topUser.distance != null) {
            if (topUser.distance > 0) {
                if (preferMiles) {
                    int miles = Math.round(topUser.distance * 0.621371f);
                    holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_miles), miles));
                } else {
                    int kilometers = ((int) Math.floor(topUser.distance / 10)) * 10;
                    holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_kilometers), kilometers));
                }
            } else {
                if (preferMiles)
                    holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_miles));
                else
                    holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_kilometers));
            }

            holder.miles.setVisibility(View.VISIBLE);
        } else {
            holder.miles.setVisibility(View.GONE);
        }

        // Cleared when missing.
        if (topUser.description != null) {
            // Set to empty rather than skipped, so a recycled row doesn't keep another user's
            // description.
            holder.info.setText(topUser.description);
        } else {
            holder.info.setText("");
        }

        return cv;
    }

    /**
     * Ids here are plain positions, which shift whenever the list changes.
     */
    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    public long getCombinedGroupId(long groupId) {
        return 0;
    }
}
