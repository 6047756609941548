/*
 * Main activity for this app. It extends the library activity and wires in app-specific parts: a
 * support-codes pass-through endpoint, the trip summary adapter, DwService, and
 * AppNotificationHelper. showFragment shows tags listed in localFragmentTags as dialog fragments
 * and passes other tags to the base class. getNewOverrideFragment maps fragment names to this
 * app's fragments. It also defines the business trip report task that EmailLogBookFragment queues,
 * and it handles a business trip report response by showing a success or failure dialog.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.InviteFriendsFragment;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.model.AppServerAsyncTask;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;

import za.co.veltavo.insure.vitality.types.BusinessTripReportRequest;
import za.co.veltavo.insure.vitality.types.BusinessTripReportResponse;
import za.co.veltavo.insure.vitality.types.GetSupportEnquiryCodesResponse;

public class DwApp extends com.talvario.drivewell.app.DwApp {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the support enquiry codes path with the response class that its replies are
        // read into.
        PassThroughManager.get().registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/get_support_enquiry_codes", GetSupportEnquiryCodesResponse.class));
    }

    @Override
    protected void createTipAdapter() {
        // select a tip adapter here
        mTripAdapter = new za.co.veltavo.insure.vitality.drivewell.TripSummaryAdapter(this);
    }

    @Override
    public Class getServiceClass() {
        return DwService.class;
    }


    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new AppNotificationHelper(context);
    }

    /**
     * Tags that this activity shows itself as dialogs; it holds only "EmailLogBookFragment".
     */
    HashSet<String> localFragmentTags = new HashSet<String>() {{
        add("EmailLogBookFragment");
    }};

    @Override
    public void showFragment(String fragmentName) {
        // tags listed here are shown as dialog fragments by this activity
        if (localFragmentTags.contains(fragmentName)) {
            DialogFragment df = null;
            if (fragmentName.equals("EmailLogBookFragment")) {
                df = EmailLogBookFragment.newInstance();
            }
            // Throws when a tag in the set has no branch above. The set and the branches must
            // therefore be changed together.
            if (df == null) {
                throw new IllegalStateException("No dialog fragment defined for tag: " + fragmentName);
            }
            df.show(getSupportFragmentManager(), fragmentName);
        } else {
            super.showFragment(fragmentName);
        }
    }

    @Override
    public DwFragment getNewOverrideFragment(String fragmentName) {
        // Returns null for any name it does not map. Both "EditProfileFragment" and
        // "ProfileFragment" resolve to AppProfileFragment.
        if (fragmentName.equals("DashboardFragment")) {
            return DrivingDashboardFragment.newInstance();
        } else if (fragmentName.equals("LoginRequestPinFragment")) {
            return LoginRequestPinFragment.newInstance();
        } else if (fragmentName.equals("VitalityDashboardFragment")) {
            return VitalityDashboardFragment.newInstance();
        } else if (fragmentName.equals("AddFriendFragment")) {
            return InviteFriendsFragment.newInstance();
        } else if (fragmentName.equals("PanicButtonTestFragment")) {
            // The panic button fragment is created with the model configuration's
            // panic-button-enabled value.
            return PanicButtonFragment.newInstance(getModel().getConfiguration().isPanicButtonEnabled());
        } else if (fragmentName.equals("HelpFragment")) {
            return HelpFragment.newInstance();
        }else if (fragmentName.equals("HaveQueryFragment")) {
            return SubmitQueryFragment.newInstance();
        }else if (fragmentName.equals("MoreFragment")) {
            return MoreMenuFragment.newInstance();
        }else if (fragmentName.equals("RewardsFragment")) {
            return RewardsFragment.newInstance();
        }else if (fragmentName.equals("EditProfileFragment")) {
            return AppProfileFragment.newInstance();
        }else if (fragmentName.equals(DashboardVehiclesFragment.TAG)) {
            // Opened from here with false; the dashboard banner opens it with true.
            return DashboardVehiclesFragment.newInstance(false);
        }else if (fragmentName.equals("ProfileFragment")) {
            return AppProfileFragment.newInstance();
        } else
            return null;
    }

    @Override
    public TripAdapter getTripAdapter() {
        return mTripAdapter;
    }

    /**
     * Otto event handler for BusinessTripReportResponse events.
     */
    @com.squareup.otto.Subscribe
    public void onBusinessTripReportResponse(BusinessTripReportResponse r) {
        // business trip report request result
        CLog.v("DwApp", "onBusinessTripReportResponse");
        // isSuccess chooses both the title and the body from the matching success or failure pair.
        showDialog(r.isSuccess ? R.string.emailTripsResponseSuccessTitle : R.string.emailTripsResponseFailureTitle,
                r.isSuccess ? R.string.emailTripsResponseSuccessBody : R.string.emailTripsResponseFailureBody,
                false);
    }

    /**
     * POSTs a BusinessTripReportRequest to the business trip report path. It passes the Gson types
     * of the request and response and the name "PushBusinessTripReportRequest".
     */
    static final class BusinessTripReportTask extends AppServerAsyncTask<BusinessTripReportRequest, BusinessTripReportResponse> {
        public BusinessTripReportTask(BusinessTripReportRequest reqObject, Model m) {
            super(HttpMethod.POST, "/mobile/v3/request_business_trip_report", reqObject, new TypeToken<BusinessTripReportRequest>() {
            }.getType(), new TypeToken<BusinessTripReportResponse>() {
            }.getType(), null, "PushBusinessTripReportRequest", m);
        }
    }

}
