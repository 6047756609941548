/*
 * Builds the More menu list once the activity exists. It first collects the tags of entries to
 * hide, using account flags, boolean resources and client config values. It then walks a
 * resource-defined list of item styles, reads each style's attributes, skips hidden tags and binds
 * the rest to a ListView through the inner adapter. Tapping a row asks the activity to show the
 * fragment named by that row's tag. The hidden-tag set is read by addItems, so disableMoreTags has
 * to run first.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.groups.GroupManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MoreFragment extends DwFragment {

    public static final String TAG = "MoreFragment";

    /**
     * Tags of More Items that wont display, by default the items are allowed, disabling prevents them from appearing
     */
    protected HashSet<String> mDisabledMoreTags;



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    public MoreFragment() {
        // Required empty public constructor
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_more;
        // The set is created here, so disableMoreTags, disableMoreItemTag and addItems can't run
        // before onCreate.
        mDisabledMoreTags = new HashSet<>();
    }

    /**
     * Clears the set first, so calling this again rebuilds the hidden tags from current state
     * instead of adding to stale entries.
     */
    protected void disableMoreTags(){
        mDisabledMoreTags.clear();
        if (mModel.getAccountManager().isTwScoring()) {
            disableMoreItemTag("StreaksFragment");
        }
        if (!getResources().getBoolean(R.bool.enableAddFriends)) {
            disableMoreItemTag("InviteFriendsFragment");
        }
        if (!mModel.getAccountManager().isTagUser()) {
            disableMoreItemTag(VehiclesFragment.TAG);
        }
        // RewardsHelper is initialised before settings() is read; rewards stay visible only when
        // settings exist and the config flag is on.
        RewardsHelper.init(getModel());
        if (RewardsHelper.settings() == null) {
            disableMoreItemTag("RewardsFragment");
        } else if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards))) {
            disableMoreItemTag("RewardsFragment");
        }
        // With group sharing off, both family entries are hidden; with it on, exactly one shows:
        // management when a family group exists, decision otherwise.
        if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_group_sharing))){
            disableMoreItemTag("FamilyDecisionFragment");
            disableMoreItemTag("FamilyManagementFragment");
        } else {
            if (GroupManager.get().getFamilyGroup() == null) {
                disableMoreItemTag("FamilyManagementFragment");
            } else {
                disableMoreItemTag("FamilyDecisionFragment");
            }
        }
        if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights))) {
            disableMoreItemTag(PersonalInsightsFragment.TAG);
        }
    }

    protected void disableMoreItemTag(String tag) {
        mDisabledMoreTags.add(tag);
    }

    /**
     * Removing a tag only affects the list if done after disableMoreTags and before addItems,
     * because addItems reads the set once.
     */
    protected void allowMoreItemTag(String tag) {
        mDisabledMoreTags.remove(tag);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: addItems filters by the set that disableMoreTags has just filled.
        disableMoreTags();
        addItems();
    }

    protected void addItems(){
        // Each array entry is a style name, resolved below to a style resource id; getIdentifier
        // gives 0 when no style of that name exists.
        final String[] moreItemStyles = getResources().getStringArray(R.array.more_item_style_order);
        final int[] moreItemStyleIds = new int[moreItemStyles.length];

        // get style id from string resource
        for (int i = 0; i< moreItemStyles.length; i++) {
            moreItemStyleIds[i] = getResources().getIdentifier(moreItemStyles[i],"style", getContext().getPackageName());
        }

        // create more item list
        List<MoreItem> moreItemList = new ArrayList<>();
        // A row gets a section header only when its section differs from the previous kept row's.
        // For sections A, A, B the headers land on rows 1 and 3, and row 2 gets 0, which becomes
        // no header.
        int lastSectionResId = 0;

        for (int morItemStyleId :moreItemStyleIds) {
            TypedArray a = null;
            try {
                // The TypedArray has to be recycled; the finally block also runs when a hidden tag
                // takes the continue path.
                a = getContext().getTheme().obtainStyledAttributes(morItemStyleId, R.styleable.MoreItemAttribute);
                // attribute indices within R.styleable.MoreItemAttribute
                final String tag = a.getString(2);
                if (mDisabledMoreTags.contains(tag)) {
                    continue;
                }
                final int iconResId = a.getResourceId(1, 0);
                final int textResId = a.getResourceId(3, 0);
                final int sectionResId = a.getResourceId(0, 0);
                // When useTagLinkingV1 is set, the vehicles entry navigates to VehiclesV1Fragment,
                // but hiding was already decided on the original tag.
                final String navTag = (VehiclesFragment.TAG.equals(tag) && getResources().getBoolean(R.bool.useTagLinkingV1)) ?
                        VehiclesV1Fragment.TAG :  tag;
                moreItemList.add(new MoreItem(navTag, textResId, sectionResId != lastSectionResId ? sectionResId : 0, iconResId));
                // Only kept rows update this, so if the first row of a section is hidden, the next
                // visible row of that section still gets the header.
                lastSectionResId = sectionResId;
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        // set adapter
        ((ListView)mFragmentView.findViewById(R.id.more_list)).setAdapter(
                new MoreAdapter(mActivity, R.layout.more_item, moreItemList));
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView, and hides the section
     * header view when the item has none.
     */
    public class MoreAdapter extends ArrayAdapter<MoreItem>
    {
        private Context context;

        public MoreAdapter(Context context, int layout, List<MoreItem> list) {
            super(context, layout, list);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MoreItem item = getItem(position);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = vi.inflate(R.layout.more_item, parent, false);

            ((TextView)layout.findViewById(R.id.row_name)).setText(item.text);
            ((ImageView)layout.findViewById(R.id.row_icon)).setImageResource(item.iconResId);
            TextView sectionTv = (TextView)layout.findViewById(R.id.section_name);
            if (item.section == null) {
                sectionTv.setVisibility(View.GONE);
            } else {
                sectionTv.setText(item.section);
                sectionTv.setVisibility(View.VISIBLE);
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty tag makes the row display-only; tapping it does nothing.
                    if (!item.tag.isEmpty())
                        mActivity.showFragment(item.tag);
                }
            });

            return layout;
        }
    }
    public class MoreItem {
        final String tag;
        final String text;
        final String section;
        final int iconResId;

        /**
         * Takes already resolved text, with a null section meaning no header.
         */
        public MoreItem(String tag, String text, String section, int iconResId) {
            this.tag = tag;
            this.text = text;
            this.section = section;
            this.iconResId = iconResId;
        }

        /**
         * Resolves strings through the fragment's getString, so the fragment must be attached; a
         * section id of 0 yields a null section, which hides the header.
         */
        public MoreItem(String tag, int textResId, int sectionResId, int iconResId) {
            this.tag = tag;
            this.text = getString(textResId);
            this.section = sectionResId != 0 ? getString(sectionResId) : null;
            this.iconResId = iconResId;
        }
    }
}
