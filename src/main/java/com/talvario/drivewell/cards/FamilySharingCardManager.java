/*
 * Runs a dashboard card that shows one of three contents in a shared frame: a prompt to create a
 * family, a one-row grid of family member icons, or nothing. createView restores the last saved
 * mode. setCardMode rebuilds the frame for a mode and saves it. On each resume, and on every
 * FamilyStatusChanged event, retrieveFamilyMembers syncs the family group. The sync result picks
 * the mode and refills mMembers and mColorIteratorIndexMap, which MemberViewAdapter reads when it
 * binds views. A pause disposes of a sync that is still running before the card leaves the bus.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilySharingCardManager extends DashboardCardManager {

    public static final String TAG = "FamilySharingCardManager";

    /**
     * The string value is the stored key; if nothing is stored under it, the mode reads back as
     * NONE.
     */
    private static final String PREF_LAST_DISPLAY_MODE_KEY = "PREF_PREVIOUS_DISPLAY_MODE_KEY";

    public enum MODE {
        FAMILY_DECISION,
        VIEW_FAMILY,
        NONE
    }

    TextView mCardTitle;

    MemberViewAdapter mMemberAdapter;

    /**
     * Compared in onNext so that the view content is not rebuilt when the card already shows the
     * family.
     */
    MODE mDisplayMode=MODE.NONE;
    /**
     * Backing list for MemberViewAdapter; it is cleared and refilled on each successful sync.
     */
    ArrayList<MemberProfile> mMembers = new ArrayList<MemberProfile>();
    /**
     * Subscription of the sync that is running, or null when none is running; onDashboardPaused
     * disposes of it.
     */
    Disposable mGlobal=null;
    /**
     * Maps a position in mMembers to a color slot, for members without a photo URL only. A
     * position that is absent from the map makes the adapter load the member's photo instead.
     */
    HashMap<Integer, Integer> mColorIteratorIndexMap = new HashMap<Integer, Integer>();

    /**
     * Pixel distance that a touch on a member icon may move and still count as a tap; read in
     * createView.
     */
    int mScrollThreshold=0;

    public FamilySharingCardManager() {
        super(R.layout.dash_card_family_sharing);
    }

    @Override
    public View createView() {
        // Card view and inflater are set up at this point so we can access/modify the layout now
        super.createView();

        mScrollThreshold = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_card_scroll_threshold);

        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "FamilySharing-Tile", 0);
            }
        });

        mCardTitle = (TextView)mCardView.findViewById(R.id.txt_family_card_title);
        mCardTitle.setTypeface(mCardTitle.getTypeface(), Typeface.BOLD);
        // The saved mode is shown right away, before any sync; the sync started on resume then
        // corrects it.
        MODE initialMode= getInitialDisplayMode();
        setCardMode(initialMode);
        return mCardView;
    }

    /**
     * Returns the last saved display mode; falls back to the family group state
     * when the saved value is not a known mode.
     */
    private MODE getInitialDisplayMode(){
        SharedPreferences prefs = AppPrefs.get();
        // A missing key returns NONE.name(), which matches MODE.NONE, so the group-state fallback
        // below runs only when the stored string is not a MODE name.
        String previousModeName = prefs.getString(PREF_LAST_DISPLAY_MODE_KEY, MODE.NONE.name());
        for(MODE mode : MODE.values()){
            if(mode.name().equals(previousModeName)){
                return mode;
            }
        }
        GroupManager groupManager = GroupManager.get();
        if(groupManager.getFamilyGroup()==null){
            return MODE.FAMILY_DECISION;
        }
        return MODE.VIEW_FAMILY;
    }

    private void saveDisplayMode(MODE mode){
        SharedPreferences prefs = AppPrefs.get();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LAST_DISPLAY_MODE_KEY, mode.name());
        // apply writes the change in the background without blocking the UI thread.
        editor.apply();
    }

    /**
     * Rebuilds the content even when the mode is unchanged; for VIEW_FAMILY this also creates a
     * new adapter. The mode is then saved so the next createView restores it.
     */
    protected void setCardMode(MODE mode){
        switch(mode){
            case NONE:
                setEmptyCardContent();
                break;
            case FAMILY_DECISION:
                setFamilyDecisionCardContent();
                break;
            case VIEW_FAMILY:
                setFamilyViewCardContent();
                break;
        }
        mDisplayMode=mode;
        saveDisplayMode(mode);
    }

    @Subscribe
    public void onFamilyStatusChanged(final GroupManager.FamilyStatusChanged status){
        CLog.i(TAG, "<><><><> Family status changed, retrieving all family members <><><><><>");
        retrieveFamilyMembers();

    }

    protected void retrieveFamilyMembers(){
        GroupManager manager = GroupManager.get();
        // The Observer's callbacks update the card, so the sync result both switches the mode and
        // fills the adapter's data.
        manager.synch(GroupManager.SynchType.FAMILY,
                new Observer<GroupManager>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDashboardPaused can dispose of a sync that has not
                        // finished.
                        mGlobal = d;
                    }

                    @Override
                    public void onNext(GroupManager groupManager) {
                        // Cleared when a result arrives, so a later pause does not dispose of this
                        // subscription.
                        mGlobal = null;
                        try{
                            ArrayList<MemberProfile> familyMembers = groupManager.getSortedFamilyMemberList();
                            // A null or empty member list leads to the decision prompt or an empty
                            // card, depending on shouldShowFamilyCard.
                            if(familyMembers!=null && familyMembers.size()>0){
                                //Enable view family mode if not already in that state
                                if(mDisplayMode!=MODE.VIEW_FAMILY){
                                    setCardMode(MODE.VIEW_FAMILY);
                                }
                                // Both collections are rebuilt together, so positions in the color
                                // map always refer to the current mMembers.
                                mMembers.clear();
                                mColorIteratorIndexMap.clear();
                                int index=0;
                                for(MemberProfile m : familyMembers){
                                    mMembers.add(m);
                                    if(m.getPhotoUrl() == null){
                                        //get icon color index
                                        int colorIterator = mColorIteratorIndexMap.size();
                                        mColorIteratorIndexMap.put(index, colorIterator);
                                    }
                                    index++;
                                }
                                // Notified only after both collections are complete, so binding
                                // never sees half-updated data.
                                mMemberAdapter.notifyDataSetChanged();
                            }
                            else{
                                //Show the family decision card only if it should still be shown
                                if(GroupManager.get().shouldShowFamilyCard()){
                                    setCardMode(MODE.FAMILY_DECISION);
                                } else{
                                    setCardMode(MODE.NONE);
                                }
                            }
                        }catch(Exception e){
                            // Any exception while handling the result is passed to this observer's
                            // own onError, which only logs it; the card stays as far as the update
                            // got.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mGlobal = null;
                        CLog.e(TAG, e.toString(), e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    protected void setFamilyViewCardContent(){
        mCardTitle.setText(R.string.dash_card_title_family_sharing_view);
        // The decision, view and empty modes all swap the content of this same frame, after first
        // removing whatever it held.
        FrameLayout layout = (FrameLayout)mCardView.findViewById(R.id.frm_family_card_content);
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_family_card_content,layout,true);
        Button viewFamilyButton = (Button) layout.findViewById(R.id.but_view_family);
        viewFamilyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewFamily();
            }
        });
        HorizontalGridView grid = (HorizontalGridView) layout.findViewById(R.id.hrzg_family_icons);
        // A fresh adapter is created each time VIEW_FAMILY content is built; each one reads the
        // shared mMembers.
        mMemberAdapter = new MemberViewAdapter();
        grid.setAdapter(mMemberAdapter);
        // A single row makes the grid scroll horizontally through member icons.
        grid.setNumRows(1);
        grid.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void setFamilyDecisionCardContent(){
        mCardTitle.setText(R.string.dash_card_title_family_sharing_info);
        FrameLayout layout = (FrameLayout)mCardView.findViewById(R.id.frm_family_card_content);
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.create_family_card_content,layout,true);
        Button moreButton = (Button) layout.findViewById(R.id.but_family_more);
        Button cancelButton = (Button) layout.findViewById(R.id.but_cancel);
        // Dismissing hides the card and clears shouldShowFamilyCard, so a later sync with no
        // members chooses NONE rather than the prompt.
        cancelButton.setOnClickListener((v) -> onDismissFamilyCard());
        moreButton.setOnClickListener((v)-> { mActivity.showFragment("FamilyDecisionFragment"); });
    }

    protected void setEmptyCardContent(){
        mCardTitle.setText("");
        FrameLayout layout = (FrameLayout)mCardView.findViewById(R.id.frm_family_card_content);
        layout.removeAllViews();
    }

    @Override
    public void onDashboardResumed(){
        super.onDashboardResumed();
        //Get family list
        retrieveFamilyMembers();
    }
    @Override
    public void onDashboardPaused(){
        // The running sync is disposed of before unregistering, so its result does not update a
        // paused card.
        if(mGlobal!=null){
            mGlobal.dispose();
        }
        super.onDashboardPaused();
    }

    protected void onViewFamily(){
        mActivity.showFragment("FamilyManagementFragment");
    }

    protected void onDismissFamilyCard(){
        // hide(true) makes the card GONE; it throws if the card view has not been created.
        hide(true);
        GroupManager.get().setShouldShowFamilyCard(false);
    }

    class MemberViewAdapter extends RecyclerView.Adapter<MemberViewHolder>{
        @Override
        public MemberViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.dashboard_member_icon_layout, parent, false);
            // a touch counts as a tap only when it did not move further than the scroll threshold
            itemView.setOnTouchListener(new View.OnTouchListener(){
                // Copy of the last ACTION_DOWN, kept until ACTION_UP; the earlier copy is recycled
                // before it is replaced.
                MotionEvent downEvent;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(downEvent!=null){
                            downEvent.recycle();
                        }
                        downEvent=MotionEvent.obtain(event);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Only horizontal movement in raw screen coordinates is compared. With a
                        // threshold of 20 px, a down at x=100 and an up at x=115 move 15 px, which
                        // is below 20, so the family screen opens.
                        if(Math.abs(event.getRawX()-downEvent.getRawX())<mScrollThreshold){
                            onViewFamily();
                        }
                    }
                    // Returning true consumes every event on the item, so this listener alone
                    // decides what counts as a tap.
                    return true;
                }
                });
            MemberViewHolder holder = new MemberViewHolder(itemView);
            TextView usernameAbv = (TextView)itemView.findViewById(R.id.txt_member_name_abv);
            TextView username = (TextView)itemView.findViewById(R.id.txt_member_username);
            holder._abvView=usernameAbv;
            holder._usernameView=username;
            holder._photoImage=(RoundedImageView) itemView.findViewById(R.id.rimg_profile_photo);
            return holder;
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // A holder that is not attached to an adapter position is left unbound.
            if(position!=RecyclerView.NO_POSITION){
                MemberProfile member = mMembers.get(position);
                holder._usernameView.setText(member.username);
                // Views are recycled, so both branches set the visibility of both the initials
                // view and the photo view; otherwise one member's state would show through for
                // another.
                if(mColorIteratorIndexMap.containsKey(position)) {
                    int iteratorIndex = mColorIteratorIndexMap.get(position);
                    int color = getIteratorColor(iteratorIndex);
                    GradientDrawable backDrawable = new GradientDrawable();
                    // A new rounded drawable is made for each bind, using the corner radius from
                    // the dimension resource and the member's color.
                    backDrawable.setCornerRadius(mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_icon_corner_radius));
                    backDrawable.setColor(color);
                    holder._abvView.setBackground(backDrawable);
                    holder._photoImage.setVisibility(View.GONE);
                    holder._abvView.setVisibility(View.VISIBLE);
                    holder._abvView.setText(GroupManager.getMemberAbv(member));
                } else{
                    holder._photoImage.setVisibility(View.VISIBLE);
                    holder._abvView.setVisibility(View.GONE);
                    // Picasso shows the default photo while the member's photo URL loads into the
                    // rounded image.
                    Picasso.with(mActivity)
                            .load(member.getPhotoUrl())
                            .placeholder(R.drawable.photo_default)
                            .into(holder._photoImage);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        /**
         * Corresponds to the colors in R.array.user_icon_color_iterator
         */
        private int getIteratorColor(int whichColor){
            TypedArray colorsArray = mActivity.getResources().obtainTypedArray(R.array.user_icon_color_iterator);
            try {
                // The modulo cycles the slots through the array: with 5 colors, slot 7 uses index
                // 2.
                int iteratorIndex = whichColor % colorsArray.length();
                // 0 is returned if the entry is not defined.
                int color = colorsArray.getColor(iteratorIndex, 0);
                return color;
            } finally {
                // Recycled in finally, so the TypedArray is released even if the color lookup
                // throws.
                colorsArray.recycle();
            }
        }
    }


    /**
     * View holder for use by the member family members list
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled in onCreateViewHolder after the holder is built, not by the constructor.
         */
        TextView _abvView;
        RoundedImageView _photoImage;
        TextView _usernameView;

        public MemberViewHolder(View itemView){
            super(itemView);
        }
    }
}
