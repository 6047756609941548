/*
 * Dashboard fragment for this app. It supplies the Vitality score adapter and adds two rewards
 * cards. Each card is enabled according to the account's customer type. It also shows or hides a
 * tag-linking banner. A click on the banner opens either the V1 tag-enable flow or the vehicles
 * screen, chosen by a resource flag. When a dialog is requested, it can trigger that click at
 * once.
 */
package za.co.veltavo.insure.drivingapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.adapters.DashScoreAdapterIF;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.EnableTagV1StartFragment;
import com.talvario.drivewell.app.VehiclesFragment;
import com.talvario.drivewell.model.types.CustomerType;
import com.talvario.drivewell.service.CLog;

import za.co.veltavo.insure.vitality.adapters.VitalityDashScoreAdapter;
import za.co.veltavo.insure.vitality.cards.ActiveRewardsCardManager;
import za.co.veltavo.insure.vitality.cards.StaticActiveRewardsCardManager;

public final class DrivingDashboardFragment extends DashboardFragment {

    public static DrivingDashboardFragment newInstance() {
        DrivingDashboardFragment fragment = new DrivingDashboardFragment();
        CLog.v("DashboardFragment", "Di DashboardFragment newInstance");
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final DashScoreAdapterIF getDashScoreAdapter() {
        return new VitalityDashScoreAdapter(mActivity, mFragmentView, this);
    }

    @Override
    public final void registerDashboardCardManagers() {
        super.registerDashboardCardManagers();
        // Added after the base managers, keyed by the card-id string resources that
        // configureDashboadCardManagers later uses for lookup.
        putDashboardCardManager(getString(R.string.card_id_rewards), new ActiveRewardsCardManager());
        putDashboardCardManager(getString(R.string.card_id_static_active_rewards), new StaticActiveRewardsCardManager());
    }

    @Override
    public final void configureDashboadCardManagers() {
        super.configureDashboadCardManagers();
        // The rewards card is shown only for FLEET customers. The static card is shown for
        // VITALITYDRIVE or VITALITY_ACTIVE, and the non-short-circuit | evaluates both
        // comparisons.
        getCardManager(R.string.card_id_rewards).setEnable(mModel.getAccountManager().getCustomerType() == CustomerType.FLEET);
        getCardManager(R.string.card_id_static_active_rewards).setEnable(mModel.getAccountManager().getCustomerType() == CustomerType.VITALITYDRIVE | mModel.getAccountManager().getCustomerType() == CustomerType.VITALITY_ACTIVE);
    }

    @Override
    protected final void displayTagLinkingWarning(boolean isWarning, boolean isDialogRequested) {
        CLog.v("DashboardFragment", "displayTagLinkingWarning showBanner=" + isWarning + " showDialog=" + isDialogRequested);

        TextView dashLinkingRequiredTextView = (TextView) mFragmentView.findViewById(R.id.dashLinkingRequiredTextView);

        // Resource flag that decides which linking flow the banner opens.
        boolean isTagV1 = getResources().getBoolean(R.bool.useTagLinkingV1);

        // The banner appears if either the warning or the dialog is requested.
        if (isWarning || isDialogRequested) {
            View.OnClickListener listener;
            if (isTagV1) {
                listener = view -> {
                    DrivingDashboardFragment.this.openEnableTagV1(view);
                };
            } else {
                listener = view -> openVehiclesFragment(view);
            }
            dashLinkingRequiredTextView.setOnClickListener(listener);
            dashLinkingRequiredTextView.setVisibility(View.VISIBLE);

            // SKIP_ENABLE_TAG_PROMPT stops the automatic open. callOnClick runs the same listener
            // a user tap would, and the banner stays visible either way.
            if (isDialogRequested && !com.talvario.drivewell.app.DwApp.SKIP_ENABLE_TAG_PROMPT) {
                // open the linking flow straight away
                dashLinkingRequiredTextView.callOnClick();
            }
        } else {
            CLog.v("DashboardFragment", "onLinkedVehicles: not showing warning");
            // The listener is cleared as well, so a hidden banner cannot open a flow.
            dashLinkingRequiredTextView.setVisibility(View.GONE);
            dashLinkingRequiredTextView.setOnClickListener(null);
        }
    }

    private void openEnableTagV1(View view) {
        mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));

    }

    private void openVehiclesFragment(View view) {
        // Uses the vehicles fragment's tag, but passes true, whereas DwApp's own mapping passes
        // false.
        mActivity.showFragment(VehiclesFragment.TAG, DashboardVehiclesFragment.newInstance(true));
    }
}
