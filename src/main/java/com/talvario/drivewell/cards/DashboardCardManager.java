/*
 * Base for dashboard cards, driven by the dashboard's lifecycle. The constructor stores a layout
 * id. onActivityCreated wires in the fragment, model, activity and inflater, then calls
 * createView, which inflates the card. Subclasses override createView and call super first so that
 * mCardView exists before they touch it. Between onDashboardResumed and onDashboardPaused the card
 * is registered on the bus, so its @Subscribe methods receive events only in that window. show,
 * hide and setEnable change the card's visibility once it has been created.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Delay;

public abstract class DashboardCardManager {

    // This is on Create
    Model mModel;
    DwApp mActivity;
    View mCardView;
    LayoutInflater mInflater;
    MarketingMaterialsManager mMarketing;
    DashboardFragment mDashboard;
    ViewGroup mParentlayout;
    /**
     * The layout inflated by createView; set once in the constructor.
     */
    int mTopLayoutResourceId = 0;
    /**
     * Becomes true only when createView runs, so setEnable changes visibility only after the card
     * has been inflated.
     */
    boolean mIsInDashboard = false;

    // On Resume
    Delay mDelay = Delay.OK;
    boolean mEnabledP = true;
    /**
     * True between onDashboardResumed and onDashboardPaused.
     */
    boolean mIsResumed = false;


    public DashboardCardManager(int viewLayoutResourceId) {
        mTopLayoutResourceId = viewLayoutResourceId;
    }

    public View onActivityCreated(DashboardFragment dashboard, ViewGroup parentLayout) {
        mDashboard = dashboard;
        mModel = dashboard.getModel();
        mParentlayout = parentLayout;
        // The cast fails with ClassCastException if the fragment is hosted by an activity that is
        // not a DwApp.
        mActivity = (DwApp) mDashboard.getActivity();
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMarketing = MarketingMaterialsManager.get(mActivity);
        // Called last because createView uses mInflater and mParentlayout, which are set just
        // above.
        return createView(); // create card view here
    }

    public void onDashboardResumed() {
        mDelay = mDashboard.getDelay();
        mIsResumed = true;
        // Must pair with onDashboardPaused, which unregisters the same object.
        BusProvider.getInstance().register(this);
    }

    public void onDashboardPaused() {
        mIsResumed = false;
        BusProvider.getInstance().unregister(this);
    }

    public View createView() {
        mIsInDashboard = true;
        // The parent supplies layout params, but attachToRoot is false, so the caller adds the
        // returned view.
        mCardView = mInflater.inflate(mTopLayoutResourceId, mParentlayout, false);
        return mCardView;
    }

    public View getCardView() {
        return mCardView;
    }

    public DwApp getActivity() {
        return mActivity;
    }

    public View getView() {
        return mCardView;
    }

    /**
     * With remove set to true the card becomes GONE and takes no space; otherwise it becomes
     * INVISIBLE and keeps its space.
     */
    public void hide(boolean remove) {
        checkViewState();
        if (remove) {
            mCardView.setVisibility(View.GONE);
        } else {
            mCardView.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        checkViewState();
        mCardView.setVisibility(View.VISIBLE);
    }

    private void checkViewState() {
        // Throws when show or hide runs before createView has inflated the card.
        if(mCardView == null) {
            throw new IllegalStateException("Card view is undefined");
        }
    }

    /**
     * Returns flag whether the card is present in the current dashboard
     */
    public boolean isInDashboard(){
        return mIsInDashboard;
    }

    public boolean isPresent() {
        // A card counts as present only if it has been inflated and is enabled.
        return isInDashboard() && mEnabledP;
    }

    /**
     * If the card has not been inflated yet, only the flag is stored and nothing is shown or
     * hidden.
     */
    public synchronized void setEnable(boolean isEnabled) {
        mEnabledP = isEnabled;

        // hide or show card if needed
        if (isInDashboard()) {
            if (isEnabled) {
                show();
            } else {
                hide(true);
            }
        }
    }

    public boolean isEnabled() {
        return mEnabledP;
    }
}
