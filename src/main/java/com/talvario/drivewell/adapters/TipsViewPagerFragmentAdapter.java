/*
 * Supplies one TipsTutorialFragment per driving tip to a view pager, choosing top title, icon and
 * main title resources from the tip's type and page position and passing the tip text from the API
 * through. The page count is the smaller of a cap (mCount, initially the length of the title
 * table) and the number of tips held. UpdateTips and setCount both call notifyDataSetChanged, and
 * getItemPosition answering POSITION_NONE makes the pager rebuild every page afterwards rather
 * than keep old fragments.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.indicator.TipsTutorialFragment;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;
import com.talvario.drivewell.service.CLog;

/**
 * Pager interface for the View Tips fragment, with a standard set of tips and their images and text
 */
public class TipsViewPagerFragmentAdapter extends FragmentStatePagerAdapter {

    public static String TAG = "TipsViewPagerFragmentAdapter";
    Context context;
    DrivingTips drivingTips;
    /**
     * Page titles cycle through these four strings by position modulo 4, so position 4 maps back
     * to index 0.
     */
    protected static final String[] CONTENT = new String[] { "This", "Is", "A", "Test", };
    /**
     * The three resource tables line up by index: index 0 is the no-tips entry and indexes 1 to 10
     * the numbered tips.
     */
    protected static final int[] TOP_TITLE_RES_ID = {
            R.string.top_title_no_tips,
            R.string.top_title_tip_1,
            R.string.top_title_tip_2,
            R.string.top_title_tip_3,
            R.string.top_title_tip_4,
            R.string.top_title_tip_5,
            R.string.top_title_tip_6,
            R.string.top_title_tip_7,
            R.string.top_title_tip_8,
            R.string.top_title_tip_9,
            R.string.top_title_tip_10};
    protected static final int[] MAIN_TITLE_RES_ID = {
            R.string.main_title_no_tips,
            R.string.main_title_tip_1,
            R.string.main_title_tip_2,
            R.string.main_title_tip_3,
            R.string.main_title_tip_4,
            R.string.main_title_tip_5,
            R.string.main_title_tip_6,
            R.string.main_title_tip_7,
            R.string.main_title_tip_8,
            R.string.main_title_tip_9,
            R.string.main_title_tip_10};
    protected static final int[] ICON_RES_ID = {
            R.drawable.tip_image_notips,
            R.drawable.tip_image_phone_use,
            R.drawable.tip_image_braking,
            R.drawable.tip_image_cornering,
            R.drawable.tip_image_accel,
            R.drawable.tip_image_speeding,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night};
    /**
     * Starts at 11, the number of entries in the title table; setCount can lower it to between 1
     * and 10.
     */
    protected int mCount = TOP_TITLE_RES_ID.length;

    public TipsViewPagerFragmentAdapter(FragmentManager fm, DrivingTips theirTips) {
        super(fm);
        drivingTips = theirTips;
    }

    public void UpdateTips(DrivingTips theirNewTips) {
        drivingTips = theirNewTips;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions at or past getCount are logged and answered with null.
        if (position < getCount()) {
            DrivingTip.DrivingTipType tipType = drivingTips.tips.get(position).getTipType();
            String apiTipText = drivingTips.tips.get(position).tipText;
            // The top title follows page order, offset by one past the no-tips entry, while icon
            // and main title follow the tip type's own position. Example: a tip of any type but
            // NONE on page 2 takes top title index 3; a NONE tip always takes index 0.
            return TipsTutorialFragment.newInstance(TOP_TITLE_RES_ID[tipType != DrivingTip.DrivingTipType.NONE ? position + 1 : 0],
                    ICON_RES_ID[tipType.getPos()], MAIN_TITLE_RES_ID[tipType.getPos()], apiTipText);
        } else {
            CLog.d(TAG, "server did not send that many tips.");
            return null;
        }
    }

    @Override
    public int getCount() {
        // drivingTips must be non-null here; with 3 tips and the default cap of 11 the pager shows
        // 3 pages.
        return Math.min(mCount, drivingTips.size());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CONTENT[position % CONTENT.length];
    }

    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored and the pager is not notified.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object)   {
        // Every fragment is reported as gone, so after a data change the pager discards and
        // re-requests all pages.
        return POSITION_NONE;
    }
}
