/*
 * Base screen for adding a vehicle, which subclasses complete by overriding configureUI,
 * getVehicle and the two upsert outcome hooks. The submit button starts disabled. A click builds
 * the vehicle from getVehicle, disables the button and asks the vehicle tags manager to upsert it.
 * The reply reaches the inner Subscriber as an UpsertVehicleResponse, but only between onResume
 * and onPause, and goes to the success hook (go back) or the failure hook (snackbar and
 * re-enable).
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class AddVehicleFragment extends DwFragment {

    public static String TAG = "AddVehicleFragment";

    ScrollView mScrollView;
    public Button mButton;
    private Subscriber mSubscriber;

    public static AddVehicleFragment newInstance() {
        return new AddVehicleFragment();
    }

    public AddVehicleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_vehicle;
        mTitleResId = R.string.menu_add_vehicle;

        mSubscriber = new Subscriber();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        mScrollView = (ScrollView)mFragmentView.findViewById(R.id.scroll);
        mButton = (Button)mFragmentView.findViewById(R.id.button);
        // Left disabled here; apart from the failure hook, nothing in this class enables it, so a
        // subclass has to turn it on, for example from configureUI.
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive after the fragment is detached are ignored.
                if (!isAdded()) return;

                hideSoftKeyboard();

                final Vehicle vehicle = getVehicle();

                CLog.i(TAG, "adding vehicle " + vehicle);
                // Disabled while the request is pending so repeated taps send no duplicate
                // upserts; only the failure hook turns it back on.
                mButton.setEnabled(false);
                Snackbar.make(mFragmentView, R.string.adding_vehicle, Snackbar.LENGTH_LONG).show();
                mModel.getVehicleTagsManager().upsertVehicle(vehicle);
            }
        });

        // Runs after the button is wired, so subclass setup can enable or change it.
        configureUI();
    }

    // override this one
    public void configureUI() {

    }

    public Vehicle getVehicle() {
        // Without an override, every submit ends in this exception.
        throw new CmtRuntimeException("Must override getVehicle");
    }

    /**
     * Separate listener object, registered on the bus in onResume and removed in onPause, so
     * responses that arrive while paused are not delivered here.
     */
    class Subscriber {
        @Subscribe
        public void onUpsertVehicleResponse(UpsertVehicleResponse response) {
            // Drops responses once the fragment is no longer added, because both hooks touch the
            // activity or its views.
            if (!isAdded()) return;

            if (response.isSuccess) {
                onUpsertVehicleSuccess(response);
            } else {
                onUpsertVehicleFailure(response);
            }
        }
    }

    // override this in subclasses to do things if the upsert succeeds
    public void onUpsertVehicleSuccess(UpsertVehicleResponse response) {
        mActivity.popBackStack(false);
    }

    // override this in subclasses to do things if the upsert fails
    public void onUpsertVehicleFailure(UpsertVehicleResponse response) {
        Snackbar.make(mFragmentView, R.string.appserver_error_code_8, Snackbar.LENGTH_LONG).show();
        mButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mSubscriber);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(mSubscriber);
    }
}
