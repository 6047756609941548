/*
 * Shows the user's reward balance and a two-column grid of reward brands split across three tabs,
 * then lets the user pick an amount and claim it. On resume it asks the app server for the balance
 * and the reward spec, and the spec fills RewardsAdapter, whose tiles are enabled or disabled
 * against the balance held in mBalance. Tapping a tile swaps the same RecyclerView to a one-column
 * BrandAdapter of ValueTokens and sets mState to STATE_SELECT_VALUE. Tapping an affordable amount
 * opens RewardsDialog, which posts the claim. On success the dialog stores the returned balance
 * and calls onResume, which returns the screen to the brand grid, as the back button does from the
 * value list.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.ClaimRewardRequest;
import com.talvario.drivewell.types.v2.ClaimRewardResponse;
import com.talvario.drivewell.types.v2.GetRewardsBalanceV2Response;
import com.talvario.drivewell.types.v2.GetRewardsSpecV2Response;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RewardsFragment extends DwFragment {
    /**
     * Matched case-insensitively against the first item's valueType; a brand whose first item has
     * neither value is left out of every tab.
     */
    private static final String VALUE_TYPE_VARIABLE = "VARIABLE_VALUE";
    private static final String VALUE_TYPE_FIXED = "FIXED_VALUE";

    /**
     * The lowest variable amount, offered only when the first item's minValue is at or below it;
     * variable lists otherwise start at ALT_MIN_REWARD_VALUE and step by
     * VARIABLE_REWARD_VALUE_INCREMENT up to MAX_VARIABLE_REWARD_VALUE, giving 5, 10, and so on up
     * to 50.
     */
    private static final float MIN_REWARD_VALUE = 2.50f;
    private static final float ALT_MIN_REWARD_VALUE = 5.00f;
    private static final float MAX_VARIABLE_REWARD_VALUE = 50.00f;
    private static final float VARIABLE_REWARD_VALUE_INCREMENT = 5.00f;
    /**
     * Image height is the width divided by this, so an image 400 px wide is 247 px tall.
     */
    private static final float GOLDEN_RATIO = 1.618f;

    public static final String TAG = "RewardsFragment";
    /**
     * Upper bound, in dp, on the tile image width computed in onActivityCreated.
     */
    final int MAX_IMAGE_WIDTH = 300;
    static final int TAB_COUNT = 3;
    /**
     * Index into RewardsAdapter.mBrands; tab positions follow the order the tabs are added, which
     * matches GIFT_CARD_INDEX, DONATION_INDEX and CASH_EQUIVALENT_INDEX.
     */
    int mSelectedTab = 0;

    /**
     * Static so the static setImageViewDimensions can read them; both are set in onActivityCreated
     * before any tile or dialog image is sized, and every instance shares them.
     */
    private static float mDpScale;
    private static int mImageWidthDp = 200;
    /**
     * The image URL chosen for each brandKey, kept for the life of the process, so each brand's
     * imageUrls is scanned only once.
     */
    private static Map<String, String> brandKey2imageUrl = new HashMap<>();

    /**
     * One RecyclerView serves both the brand grid and the value list; displayRewards and
     * onBrandSelected swap its layout manager and adapter.
     */
    RecyclerView mListView;

    TabLayout mTabLayout;
    TextView mBalanceView;


    // expanded view values
    TextView mSelectedBrandTitle;
    ImageView mSelectedBrandImage;
    TextView mSelectedBrandType;
    TextView mGeneralTerms;

    RewardsAdapter mAdapter;
    BrandAdapter mBrandAdapter;

    static final int STATE_LIST_REWARDS = 0;
    static final int STATE_SELECT_VALUE = 1;
    static final int STATE_CONFIRM_REWARD = 2;
    /**
     * onBackPressed intercepts only in STATE_SELECT_VALUE; onBrandSelected enters that state and
     * onResume leaves it.
     */
    int mState = STATE_LIST_REWARDS;

    /**
     * The last balance from the server or from a claim, read at bind time by the tiles and value
     * buttons and by the dialog's new-balance line; it stays 0 until the first balance response.
     */
    private float mBalance = 0;
    /**
     * Non-null only from a spec response until the next onPause, so a return to the grid that
     * doesn't leave the screen reuses it without a request.
     */
    private GetRewardsSpecV2Response mCachedResponse;
    /**
     * Kept so that onResume can dismiss a confirm dialog that is still open.
     */
    AppCompatDialogFragment mSelectedValueDialog;

    public static RewardsFragment newInstance() {
        return new RewardsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_rewards;
        mTitleResId = R.string.menu_rewards;
        mAnalyticsTitle = getString(R.string.analytics_rewards);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (RecyclerView) mFragmentView.findViewById(R.id.rewards_list);
        mBalanceView = (TextView) mFragmentView.findViewById(R.id.rewards_point_balance);

        // An empty adapter, so tab changes and the balance callback can call notifyDataSetChanged
        // before the spec response arrives.
        mAdapter = new RewardsAdapter(mActivity, new ArrayList<GetRewardsSpecV2Response.Brand>());

        // expanded view layout
        mSelectedBrandTitle = (TextView) mFragmentView.findViewById(R.id.rewards_selected_title);
        mSelectedBrandImage = (ImageView) mFragmentView.findViewById(R.id.rewards_selected_image);
        mSelectedBrandType = (TextView) mFragmentView.findViewById(R.id.rewards_selected_type);
        mGeneralTerms = (TextView) mFragmentView.findViewById(R.id.rewards_general_terms);

        // Tile image width is half the screen width in dp, capped at MAX_IMAGE_WIDTH: a 411 dp
        // screen gives 205, and an 800 dp screen gives 400, capped to 300.
        mImageWidthDp = getResources().getConfiguration().screenWidthDp / 2;
        if (mImageWidthDp > MAX_IMAGE_WIDTH) {
            mImageWidthDp = MAX_IMAGE_WIDTH;
        }

        mDpScale = getResources().getDisplayMetrics().density;

        mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.rewards_tabs);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rewards_tab_gift_card));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rewards_tab_donations));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.rewards_tab_cash_equivalent));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the shown list changes; the adapter keeps all three lists and reads
                // mSelectedTab in getItemCount and onBindViewHolder.
                mSelectedTab = tab.getPosition();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The balance, spec and claim requests below name only their response classes; these
        // registrations pair each class with a server path.
        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_balance_v2", GetRewardsBalanceV2Response.class));
        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_spec_v2", GetRewardsSpecV2Response.class));
        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/claim_reward_v2", ClaimRewardResponse.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any confirm dialog, since onResume is also the return path from back presses and
        // successful claims.
        if (mSelectedValueDialog != null) {
            mSelectedValueDialog.dismiss();
            mSelectedValueDialog = null;
        }
        // Resets the screen to the brand grid: header hidden, general terms shown, a fresh
        // balance, rewards from the cache or the server, and tabs visible.
        showBrandHeader(null);
        displayBalance();
        fetchRewards();
        mState = STATE_LIST_REWARDS;
        mTabLayout.setVisibility(View.VISIBLE);
    }

    private void displayBalance() {
        // Asynchronous, so the grid can appear before the balance does, with its tiles first bound
        // against the old mBalance.
        PassThroughManager.get().requestAppServerData(GetRewardsBalanceV2Response.class,
                new Observer<GetRewardsBalanceV2Response>() {

                    @Override
                    public void onNext(GetRewardsBalanceV2Response response) {
                        CLog.v(TAG, "response=" + response);
                        mBalance = response.balance;
                        mBalanceView.setText(getFormattedCurrency(response.balance, getContext()));
                        // Tiles bound before the balance came are bound again against it.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure mBalance keeps its previous value, so tiles and value buttons
                        // stay enabled or disabled as they were.
                        CLog.i(TAG, "get_rewards_balance_v2 failed " + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    private void fetchRewards() {
        if (mCachedResponse != null) { // onPause() will null if we're going to be in the background
            displayRewards(mCachedResponse);
        } else {
            // Requested on every resume that follows an onPause, because onPause clears the cache.
            PassThroughManager.get().requestAppServerData(GetRewardsSpecV2Response.class,
                    new Observer<GetRewardsSpecV2Response>() {

                        @Override
                        public void onNext(GetRewardsSpecV2Response response) {
                            CLog.v(TAG, "response=" + response);
                            mCachedResponse = response;
                            displayRewards(response);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // There is no retry; the list keeps whatever adapter it had, which on
                            // first load is the empty one.
                            mActivity.toast(TAG, "There was an error showing your rewards.  Please try again later", Toast.LENGTH_LONG);
                            CLog.i(TAG, "get_rewards_spec_v2 failed " + e.getMessage());
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        }
    }

    private void displayRewards(GetRewardsSpecV2Response response) {
        // A new adapter regroups the brands by tab, and the grid uses two columns.
        mAdapter = new RewardsAdapter(mActivity, response.brands);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        mListView.setLayoutManager(manager);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCachedResponse = null; // empty cache for next resume fetch
    }

    /**
     * Variable-value brands start at MIN_REWARD_VALUE or ALT_MIN_REWARD_VALUE;
     * fixed-value brands use their smallest face value.
     */
    @SuppressWarnings("ConstantConditions")
    private float getMinValue(GetRewardsSpecV2Response.Brand brand) {
        // RewardsAdapter places only brands that have items, so a bound tile always has a first
        // item here; only that first item's valueType decides the brand's kind.
        GetRewardsSpecV2Response.BrandItem zeroth = brand.items.get(0);
        // For a variable brand, a minValue of 1.00 gives 2.50 and a minValue of 3.00 gives 5.00.
        if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(zeroth.valueType))
            return zeroth.minValue <= MIN_REWARD_VALUE ? MIN_REWARD_VALUE : ALT_MIN_REWARD_VALUE;

        // For a fixed brand, the result is the smallest faceValue over all items: face values 25,
        // 10 and 50 give 10.
        float min = brand.items.get(0).faceValue;
        for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
            if (item.faceValue < min)
                min = item.faceValue;
        }
        return min;
    }

    private static void setImageViewDimensions(View imageView) {
        // Converts dp to pixels with the screen density: 200 dp at density 2.0 gives 400 px wide
        // and 247 px tall.
        imageView.getLayoutParams().width = (int) (mImageWidthDp * mDpScale);
        imageView.getLayoutParams().height = (int) (imageView.getLayoutParams().width / GOLDEN_RATIO);
    }

    private void onBrandSelected(GetRewardsSpecV2Response.Brand brand) {
        // Switches the shared list to a one-column list of amounts for this brand and hides the
        // tabs until onResume shows them again.
        mState = STATE_SELECT_VALUE;
        mTabLayout.setVisibility(View.GONE);
        mBrandAdapter = new BrandAdapter(brand);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(manager);
        mListView.setAdapter(mBrandAdapter);
        showBrandHeader(brand);
    }

    private void showBrandHeader(GetRewardsSpecV2Response.Brand brand) {
        // null restores the grid header; a brand shows its name, the current tab's label and its
        // image in place of the general terms.
        if (brand == null) {
            mSelectedBrandTitle.setVisibility(View.INVISIBLE);
            mSelectedBrandImage.setVisibility(View.INVISIBLE);
            mSelectedBrandType.setVisibility(View.INVISIBLE);
            mGeneralTerms.setVisibility(View.VISIBLE);
        } else {
            mSelectedBrandTitle.setText(brand.brandName);
            mSelectedBrandType.setText(getString(getSelectedTabResId(mSelectedTab)));
            mSelectedBrandTitle.setVisibility(View.VISIBLE);
            mSelectedBrandImage.setVisibility(View.VISIBLE);
            mSelectedBrandType.setVisibility(View.VISIBLE);
            mGeneralTerms.setVisibility(View.GONE);
            Picasso.with(getContext()).load(getImageUrl(brand))
                    .into(mSelectedBrandImage);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mState == STATE_SELECT_VALUE) {
            // Rebuilds the grid the way a resume does and consumes the press; in any other state
            // the press is left to the caller.
            onResume();
            return true;
        } else
            return false;
    }

    private void onValueSelected(ValueToken vt, GetRewardsSpecV2Response.Brand brand) {
        CLog.i(TAG, "onValueSelected value=" + vt.value + " brand=" + brand.brandName);
        // The dialog gets this fragment, the chosen amount and the brand as direct fields rather
        // than through arguments.
        mSelectedValueDialog = RewardsDialog.newInstance(this, vt, brand);
        mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
    }

    private void showGenericFailure() {
        // Shows the app-server error text through the activity's dialog helper.
        mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }

    private static String getFormattedCurrency(float value, Context context) {
        // Locale.US fixes the decimal point as a dot; the format resource receives the reward
        // units, then the value.
        return String.format(Locale.US, context.getResources().getString(R.string.rewards_value_format),
                RewardsHelper.settings().rewardUnits, value);
    }


    private static String getNoHtmlParagraphs(String msg) {
        // Strips only the exact tags <P>, </P>, <p> and </p>, so Html.fromHtml adds no paragraph
        // spacing; all other tags are kept.
        return msg.replace("<P>", "")
                .replace("</P>", "")
                .replace("<p>", "")
                .replace("</p>", "");
    }

    private static String getImageUrl(GetRewardsSpecV2Response.Brand brand) {
        // A cached entry is returned without a rescan, even a null URL stored for an empty
        // imageUrls.
        if (!brandKey2imageUrl.containsKey(brand.brandKey)) {
            String url = null;
            for (Map.Entry<String, String> entry : brand.imageUrls.entrySet()) {
                // Takes the first entry in the map's iteration order, and any later key starting
                // with 1200 replaces it, so the last such key wins.
                if (url == null // fall back to the first entry
                        || entry.getKey().startsWith("1200")) {
                    url = entry.getValue();
                }
            }
            brandKey2imageUrl.put(brand.brandKey, url);
        }
        return brandKey2imageUrl.get(brand.brandKey);
    }

    private static int getSelectedTabResId(int selectedTab) {
        // Any index other than gift card or donation maps to cash equivalent.
        switch (selectedTab) {
            case GIFT_CARD_INDEX:
                return R.string.rewards_tab_gift_card;
            case DONATION_INDEX:
                return R.string.rewards_tab_donations;
            default:
            case CASH_EQUIVALENT_INDEX:
                return R.string.rewards_tab_cash_equivalent;
        }
    }

    /**
     * Groups the brands into one list per tab and shows the list for mSelectedTab.
     */
    class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {
        /**
         * The outer index is the tab index; each inner list keeps the brands in the order of the
         * response.
         */
        final List<List<GetRewardsSpecV2Response.Brand>> mBrands = new ArrayList<>();
        final Context mContext;

        RewardsAdapter(Context context, List<GetRewardsSpecV2Response.Brand> brands) {
            mContext = context.getApplicationContext();
            for (int i = 0; i < TAB_COUNT; i++) {
                mBrands.add(new ArrayList<GetRewardsSpecV2Response.Brand>());
            }
            for (GetRewardsSpecV2Response.Brand brand : brands) {
                Set<Integer> tabIndexes = new HashSet<>();
                // Brands with no items, or with an unknown first valueType, are logged and appear
                // in no tab.
                if (brand.items == null || brand.items.size() == 0) {
                    CLog.w(TAG, brand.brandName + " contains no items");
                } else if (brand.items.get(0).valueType == null || !(VALUE_TYPE_VARIABLE.equalsIgnoreCase(brand.items.get(0).valueType) ||
                        VALUE_TYPE_FIXED.equalsIgnoreCase(brand.items.get(0).valueType))) {
                    CLog.w(TAG, brand.brandName + " contains bad valueType " + brand.items.get(0).valueType);
                } else {
                    // Each item's rewardType picks a tab, case-insensitively, and unknown types
                    // are ignored: items of type gift card, gift card and donation put the brand
                    // in tabs 0 and 1, once each.
                    for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                        if ("cash equivalent".equalsIgnoreCase(item.rewardType)) {
                            tabIndexes.add(CASH_EQUIVALENT_INDEX);
                        } else if ("gift card".equalsIgnoreCase(item.rewardType)) {
                            tabIndexes.add(GIFT_CARD_INDEX);
                        } else if ("donation".equalsIgnoreCase(item.rewardType)) {
                            tabIndexes.add(DONATION_INDEX);
                        }
                    }
                    for (Integer tabIndex : tabIndexes) { // a brand appears at most once per tab
                        mBrands.get(tabIndex).add(brand);
                    }
                }
            }

        }

        @Override
        public RewardsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.reward_item, parent, false);
            // Sizes the inflated root view of the tile to the golden-ratio tile size.
            setImageViewDimensions(view);
            return new RewardsHolder(mContext, view);
        }

        @Override
        public void onBindViewHolder(RewardsHolder holder, int position) {
            holder.bindBrand(mBrands.get(mSelectedTab).get(position));
        }

        @Override
        public int getItemCount() {
            return mBrands.get(mSelectedTab).size();
        }
    }


    /**
     * Confirm dialog for one amount of one brand; it shows the amount, the balance left after it
     * and the brand's terms, and it posts the claim.
     */
    public static class RewardsDialog extends AppCompatDialogFragment {
        public static final String TAG = "RewardsDialog";
        private GetRewardsSpecV2Response.Brand mBrand;
        private ValueToken mValueToken;
        private RewardsFragment mFragment;
        /**
         * Set while a claim request is in flight, so repeated taps on Continue send a single
         * request.
         */
        private boolean mIsClaiming = false;

        public static RewardsDialog newInstance(RewardsFragment fragment, ValueToken vt, GetRewardsSpecV2Response.Brand brand) {
            RewardsDialog dialog = new RewardsDialog();
            dialog.mValueToken = vt;
            dialog.mBrand = brand;
            dialog.mFragment = fragment;
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A dialog that the system recreates, after a rotation, has none of these, so it
            // closes instead of showing.
            if (mBrand == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final Resources resources = getContext().getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View rewardsLayout = getActivity().getLayoutInflater().inflate(R.layout.rewards_dialog_confirm, null);
            builder.setView(rewardsLayout);
            // title for dialog needs to be custom styled
            TextView dialogTitle = new TextView(getActivity());
            // The title is the brand name followed by the label of the tab currently selected in
            // the fragment.
            dialogTitle.setText(mBrand.brandName + ' '
                    + getString(getSelectedTabResId(mFragment.mSelectedTab)));
            dialogTitle.setPadding(20, 20, 20, 20);
            dialogTitle.setGravity(Gravity.LEFT);
            dialogTitle.setTextColor(Color.WHITE);
            dialogTitle.setBackgroundColor(resources.getColor(R.color.tool_bar));
            dialogTitle.setTextSize(20);
            builder.setCustomTitle(dialogTitle);

            // The positive listener is null here because onShow replaces it; the negative button's
            // empty listener just lets the dialog close.
            builder.setPositiveButton(R.string.Continue, null)
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Views are looked up in onShow because the dialog's content is attached by
                    // then.
                    final ProgressBar loadingSpinner = (ProgressBar) dialog.findViewById(R.id.rewards_loading);
                    // a click on the positive button starts the claim instead of closing the dialog
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIsClaiming) {
                                mIsClaiming = true;
                                loadingSpinner.setVisibility(View.VISIBLE);
                                claim(dialog, loadingSpinner);
                            }
                        }
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    ImageView image = (ImageView) dialog.findViewById(R.id.rewards_selected_image);
                    setImageViewDimensions(image);
                    Picasso.with(getContext()).load(getImageUrl(mBrand))
                            .into(image);
                    TextView valueSelectedView = (TextView) dialog.findViewById(R.id.rewards_selected_value_selected);
                    valueSelectedView.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_value),
                            getFormattedCurrency(mValueToken.value, getContext()))));
                    // The new balance is computed locally as mBalance minus the amount, so a
                    // balance of 42.00 and an amount of 10.00 show 32.00.
                    TextView newBalanceView = (TextView) dialog.findViewById(R.id.rewards_selected_new_balance);
                    newBalanceView.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_new_balance),
                            getFormattedCurrency(mFragment.mBalance - mValueToken.value, getContext()))));
                    TextView messageView = (TextView) dialog.findViewById(R.id.rewards_selected_info);
                    // Description and disclaimer are HTML, and LinkMovementMethod makes their
                    // links tappable.
                    messageView.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.description)));
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView disclaimerView = (TextView) dialog.findViewById(R.id.rewards_selected_restrictions);
                    disclaimerView.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.disclaimer)));
                    disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
            return dialog;
        }


        private void claim(final AlertDialog dialog, final ProgressBar loadingSpinner) {
            CLog.i(TAG, "claim rewardName=" + mBrand.items.get(0).rewardName +
                    " value=" + mValueToken.value + " balance=" + mFragment.mBalance);
            // Sends the chosen token and amount together with the balance the fragment currently
            // holds.
            PassThroughManager.get().postAppServerData(ClaimRewardResponse.class,
                    new ClaimRewardRequest(mValueToken.token, mValueToken.value, mFragment.mBalance), null, null,
                    new Observer<ClaimRewardResponse>() {

                        @Override
                        public void onNext(ClaimRewardResponse response) {
                            // On success the spinner and the confirm view go away and a success
                            // dialog shows; the balance is taken from the response, and onResume
                            // returns to the brand grid and fetches the balance again.
                            mIsClaiming = false;
                            loadingSpinner.setVisibility(View.GONE); // loading complete
                            dialog.dismiss(); // remove confirm view
                            mFragment.mActivity.showDialog(R.string.rewards_confirm_success_title,
                                    R.string.rewards_confirm_success_body, true);
                            CLog.i(TAG, "claim succeeded balance=" + response.balance);
                            mFragment.mBalance = response.balance;
                            mFragment.mBalanceView.setText(getFormattedCurrency(response.balance, getContext()));
                            mFragment.onResume();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the dialog closes and the generic app-server error shows,
                            // while mBalance stays as it was.
                            mIsClaiming = false;
                            loadingSpinner.setVisibility(View.GONE);// loading complete;
                            dialog.dismiss(); // remove confirm view
                            CLog.e(TAG, "claim reward failed " + e.getMessage());
                            mFragment.showGenericFailure();
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }


    /**
     * One brand tile in the grid, with a disabled overlay drawn over the image when the balance is
     * too low.
     */
    class RewardsHolder extends RecyclerView.ViewHolder {
        private final Context mContext;
        private final ImageView mImage;
        private final ImageView mDisabled;

        RewardsHolder(Context context, View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.image);
            mDisabled = (ImageView) itemView.findViewById(R.id.disabled);
            mContext = context.getApplicationContext();
        }

        void bindBrand(final GetRewardsSpecV2Response.Brand brand) {
            Picasso.with(mContext).load(getImageUrl(brand))
                    .into(mImage);
            // A brand tile is clickable only when the balance is strictly greater than the brand's
            // minimum value. mBalance is read at bind time, and the tiles are bound again when the
            // balance arrives.
            if (mBalance > getMinValue(brand)) {
                mDisabled.setVisibility(View.INVISIBLE);
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brand.items.size() == 0) return;
                        onBrandSelected(brand);
                    }
                });
            } else {
                mDisabled.setVisibility(View.VISIBLE);
                mImage.setOnClickListener(null);
            }
        }
    }

    /**
     * Tab positions, in the order the tabs are added in onActivityCreated.
     */
    static final int GIFT_CARD_INDEX = 0;
    static final int DONATION_INDEX = 1;
    static final int CASH_EQUIVALENT_INDEX = 2;

    /**
     * Builds the list of amounts offered for one brand, ordered from low to high.
     */
    class BrandAdapter extends RecyclerView.Adapter<ValueHolder> {
        final List<ValueToken> mValues = new ArrayList<>();
        final GetRewardsSpecV2Response.Brand mBrand;

        BrandAdapter(GetRewardsSpecV2Response.Brand brand) {
            mBrand = brand;
            GetRewardsSpecV2Response.BrandItem zeroth = mBrand.items.get(0);
            // A variable brand gets an optional 2.50 and then 5 to 50 in steps of 5: 11 amounts
            // when minValue is 2.50 or less, 10 otherwise, all sharing the first item's utid.
            if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(zeroth.valueType)) {
                if (zeroth.minValue <= MIN_REWARD_VALUE) {
                    mValues.add(new ValueToken(MIN_REWARD_VALUE, zeroth.utid));
                }
                for (float value = ALT_MIN_REWARD_VALUE; value <= MAX_VARIABLE_REWARD_VALUE; value += VARIABLE_REWARD_VALUE_INCREMENT) {
                    mValues.add(new ValueToken(value, zeroth.utid));
                }
            } else {
                // A fixed brand gets one amount per item, each with that item's own utid, and the
                // list stays sorted by value.
                for (GetRewardsSpecV2Response.BrandItem item : mBrand.items) {
                    mValues.add(new ValueToken(item.faceValue, item.utid));
                    Collections.sort(mValues);
                }
            }
        }

        @Override
        public ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.reward_value_item, parent, false);
            return new ValueHolder(view);
        }

        @Override
        public void onBindViewHolder(ValueHolder holder, int position) {
            holder.bindValue(mValues.get(position), mBrand);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    class ValueHolder extends RecyclerView.ViewHolder {
        private final Button mButton;
        private final TextView mText;

        ValueHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.button);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        void bindValue(final ValueToken vt, final GetRewardsSpecV2Response.Brand brand) {
            // Amounts above MIN_REWARD_VALUE show no decimals and the rest show two, both after
            // the reward units: 10 shows as 10 and 2.5 as 2.50.
            String buttonText = String.format(Locale.US, vt.value > MIN_REWARD_VALUE ? "%s%.0f" : "%s%.2f",
                    RewardsHelper.settings().rewardUnits, vt.value);
            mButton.setText(buttonText);
            // An amount equal to the balance can still be chosen, while the tile check needs the
            // balance strictly above the brand's minimum.
            if (mBalance >= vt.value) {
                mText.setText(String.format(Locale.US, getString(R.string.rewards_reward_item), buttonText));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onValueSelected(vt, brand);
                    }
                });
                mButton.setEnabled(true);
                mText.setEnabled(true);
            } else { // insufficient funds
                mButton.setEnabled(false);
                mText.setEnabled(false);
                mText.setText(R.string.rewards_insufficient_funds);
            }
        }
    }

    /**
     * One amount the user can select, with the item token that a claim for that amount sends.
     */
    class ValueToken implements Comparable<ValueToken> {
        final float value; // reward amount
        /**
         * The item utid carried by ClaimRewardRequest.
         */
        final String token;

        ValueToken(float value, String token) {
            this.value = value;
            this.token = token;
        }

        @Override
        public int compareTo(@NonNull ValueToken valueToken) { // order from low to high
            return Float.compare(value, valueToken.value);
        }
    }
}
