/*
 * Shows a driving-rewards dashboard, first from a JSON copy of VitalityInfo cached on the device
 * and then from the server. On each resume, VitalityManager.load reads the cache in a background
 * AsyncTask and posts any usable copy on the event bus. It then always schedules
 * FetchVitalityTask, which saves successful responses under the same cache key.
 * onVitalityInfoChanged, subscribed on the bus, hides the spinner and fills the text views, gauge,
 * colours and tap handlers. The views must be bound in onActivityCreated before onResume triggers
 * a load, because the handler writes to them.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.model.AbstractManager;
import com.talvario.drivewell.model.AppServerAsyncTask;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;

import za.co.veltavo.insure.vitality.types.VitalityInfo;
import za.co.veltavo.insure.vitality.types.VitalityScore;

public final class VitalityDashboardFragment extends DwFragment {

    private static final String TAG = "VitalityDashboardFragment";

    /**
     * Formats the card delivery date as an unpadded day, a short month name and a four-digit year;
     * public so other code can share the same pattern.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

    private LinearLayout wrapLayout;

    /**
     * Created in onActivityCreated; onResume relies on it being set by then.
     */
    VitalityManager manager;

    /**
     * Assigned only by showProgressDialog, so it stays null when the cache was usable on the first
     * load.
     */
    ProgressDialog progressDialog;

    private TextView statusText;
    private TextView dqPointsText;
    private TextView dqMonthPointsText;
    private TextView cashbackText;
    private TextView rewardsPercentText ;
    private TextView rewardsSpendText ;
    private TextView rewardsDqPointsText ;
    private Button rewardsButton;
    private TextView cardNumberText ;
    private TextView drivingBehaviourScoreText ;
    private TextView drivingBehaviourMaxText ;
    private TextView vehicleSafetyScoreText ;
    private TextView vehicleSafetyMaxText ;
    private TextView awarenessScoreText ;
    private TextView awarenessMaxText;
    private ImageView gaugeArrow;
    private TextView gaugeMaxLabel;
    private TextView learnAboutRewardsLabel;
    private TextView lostTitleText;
    private TextView lostSubTitleText;

    /**
     * Tap targets for the driving behaviour, vehicle safety and knowledge awareness scores, in
     * that order, as wired in onVitalityInfoChanged.
     */
    private LinearLayout dqLayout1;
    private LinearLayout dqLayout2;
    private LinearLayout dqLayout3;



    /**
     * Takes no arguments because the data comes from the cache or the server, not from a bundle.
     */
    public static VitalityDashboardFragment newInstance() {
        VitalityDashboardFragment f = new VitalityDashboardFragment();
        CLog.v(TAG, "VitalityDashboardFragment newInstance");
        return f;
    }

     public VitalityDashboardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base fragment gets its layout and title from these fields; mFragmentView, used in
        // onActivityCreated, is the view built from this layout.
        mLayoutResId = R.layout.fragment_vitality_dashboard;
        mTitleResId = R.string.menu_vitality_dashboard;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");
        // The manager is built with the base fragment's model, which the fetch task and scheduler
        // also use.
        manager = new VitalityManager(mModel);
        statusText  = (TextView) mFragmentView.findViewById(R.id.vitalityStatusTextView);
        dqPointsText = (TextView) mFragmentView.findViewById(R.id.vitalityDQPointsTextView);
        dqMonthPointsText = (TextView) mFragmentView.findViewById(R.id.dqMonthPointsTextView);
        cashbackText = (TextView) mFragmentView.findViewById(R.id.vitalityCashbackTextView);
        rewardsPercentText = (TextView) mFragmentView.findViewById(R.id.vitalityRewardsPercent);
        rewardsSpendText = (TextView) mFragmentView.findViewById(R.id.vitalityRewardsSpend);
        rewardsDqPointsText = (TextView) mFragmentView.findViewById(R.id.vitalityRewardsDQPoints);
        rewardsButton = (Button) mFragmentView.findViewById(R.id.vitalityRewardsButton);
        cardNumberText = (TextView) mFragmentView.findViewById(R.id.vitalityCardNumber);
        drivingBehaviourScoreText = (TextView) mFragmentView.findViewById(R.id.vitalityDrivingBehaviourScore);
        drivingBehaviourMaxText = (TextView) mFragmentView.findViewById(R.id.vitalityDrivingBehaviourMax);
        vehicleSafetyScoreText = (TextView) mFragmentView.findViewById(R.id.vitalityVehicleSafetyScore);
        vehicleSafetyMaxText = (TextView) mFragmentView.findViewById(R.id.vitalityVehicleSafetyMax);
        awarenessScoreText = (TextView) mFragmentView.findViewById(R.id.vitalityAwarenessScore);
        awarenessMaxText = (TextView) mFragmentView.findViewById(R.id.vitalityAwarenessMax);

        dqLayout1 = (LinearLayout) mFragmentView.findViewById(R.id.dqLayout1);
        dqLayout2 = (LinearLayout) mFragmentView.findViewById(R.id.dqLayout2);
        dqLayout3 = (LinearLayout) mFragmentView.findViewById(R.id.dqLayout3);

        wrapLayout = (LinearLayout) mFragmentView.findViewById(R.id.vitalityWrapLayout);

        gaugeArrow = (ImageView) mFragmentView.findViewById(R.id.gaugeArrow);

        learnAboutRewardsLabel = (TextView) mFragmentView.findViewById(R.id.learnAboutRewardsLabel);

        lostSubTitleText = (TextView) mFragmentView.findViewById(R.id.vitalityLostSubTitle);

        gaugeMaxLabel = (TextView) mFragmentView.findViewById(R.id.vitalityGaugeMaxLabel);

        lostTitleText = (TextView) mFragmentView.findViewById(R.id.vitalityLostTitle);

    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
        // Every resume re-reads the cache and starts a fetch, so returning to the screen refreshes
        // it.
        manager.load();
     }

    final class FetchVitalityTask extends AppServerAsyncTask {

        public FetchVitalityTask(Model model) {
            // GETs the policy dashboard and has the response parsed into VitalityInfo through the
            // type token; "GetVitalityInfo" is the task's name.
            super(HttpMethod.GET, "/mobile/v3/get_policy_dashboard", null, null, new TypeToken<VitalityInfo>() {
            }.getType(), null, "GetVitalityInfo", model);
        }

        @Override
        protected void doInBackgroundEndCallback(AppServerResponse response) {
            // The cast holds because the task was built with the VitalityInfo type token.
            saveVitalityInfo((VitalityInfo) response);
        }

        private void saveVitalityInfo(VitalityInfo info) {
            CLog.v("GetVitalityInfo", "doInBackgroundEndCallback");
            // Only successful responses overwrite the cache, so a failed fetch leaves the last
            // good copy on disk.
            if (info.isSuccess) {
                // This key must match the one loadFromCache reads, or cached data is never found.
                manager.saveToJson("GetVitalityInfo", "za.co.veltavo.insure.drivingapp.VITALITY_JSON", info, new TypeToken<VitalityInfo>() {
                }.getType());
            }
        }
    }

    /**
     * load reads the cache; its result, through onLoadFinished, decides how soon pull runs the
     * server fetch.
     */
    final class VitalityManager extends AbstractManager {

        public VitalityManager(Model model) {
            super(model);
        }

        void load() {
            CLog.v(TAG, "load");
            new LoadVitalityTask().execute();
        }

        void pull(Delay delay) {
            CLog.v(TAG, "pull");
            FetchVitalityTask vitalityTask = new FetchVitalityTask(VitalityDashboardFragment.this.mModel);
            // The scheduler runs the task after the given delay; the third argument is passed as
            // null.
            VitalityDashboardFragment.this.mModel.getTaskScheduler().runTask(vitalityTask, delay, null);
        }

        final class LoadVitalityTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadFromCache(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onLoadFinished(success);
            }

            private Boolean loadFromCache(Void... params) {
                try {

                    VitalityInfo fromJson = (VitalityInfo) loadFromJson("VitalityDashboardFragment",
                            "za.co.veltavo.insure.drivingapp.VITALITY_JSON",
                            new TypeToken<VitalityInfo>() {
                            }.getType());

                    // A cached copy counts only if it parsed and has vita, since
                    // onVitalityInfoChanged reads info.vita without checking it.
                    if (fromJson != null && fromJson.vita != null) {
                        VitalityInfo vitalityInfo = fromJson;

                        if (vitalityInfo != null) {
                            // Delivers the cached info to onVitalityInfoChanged and any other
                            // subscriber, before the fetch runs.
                            BusProvider.getInstance().post(vitalityInfo);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading or parsing is logged and treated as a cache
                    // miss.
                    CLog.w(TAG, "Failed to parse Vitality Json " + ex);
                }
                return false;
            }

            private void onLoadFinished(Boolean success) {
                CLog.d(TAG, "LoadTask onPostExecute");
                // With cached data shown, the fetch uses the scheduler's normal delay. On a miss
                // while the fragment is attached, a spinner is shown and the fetch runs at once. A
                // miss while detached keeps Delay.OK and shows no spinner.
                Delay delay = Delay.OK;
                // The isAdded check guards showProgressDialog, which builds its dialog from
                // mActivity.
                if (isAdded() && !success) {
                    showProgressDialog();
                    delay = Delay.NONE;
                }
                // The fetch is scheduled on both a hit and a miss.
                pull(delay);
            }
        }
    }

    void showProgressDialog() {
        CLog.v(TAG, "showProgressDialog");
        progressDialog = new ProgressDialog(mActivity);
        // Indeterminate spinner with the fetch message; it stays until hideProgressDialog is
        // called.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // spinning wheel
        progressDialog.setMessage(mActivity.getString(R.string.vitality_fetch));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check covers the case where no spinner was ever shown.
        if (progressDialog != null) {
            CLog.d(TAG, "hideProgressDialog");
            progressDialog.dismiss();
        }
    }

    private void showFetchError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Not cancelable, so only the OK button closes it.
        builder.setMessage(getResources().getString(R.string.vitality_fetch_error)).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Subscribe
    public void onVitalityInfoChanged(final VitalityInfo info) {
        CLog.v(TAG,"onVitalityInfoChanged");
        // The spinner is hidden first, for both the failure and the success paths.
        hideProgressDialog();

        // a failed fetch is only reported when no cached data is shown
        if (!info.isCached() && !info.isSuccess) {
            CLog.v(TAG,"onVitalityInfoChanged failure");
            showFetchError();
            return;
        }

        CLog.v(TAG, "info=" + info);

        // A zero score dims the three tiles and the wrap layout to 30% and shows the
        // learn-about-rewards label; otherwise both branches reset every property, so an earlier
        // zero score leaves nothing behind.
        if (info.vita.score == 0) {
            dqLayout1.setAlpha(.30f);
            dqLayout2.setAlpha(.30f);
            dqLayout3.setAlpha(.30f);

            dqLayout1.setClickable(false);
            dqLayout2.setClickable(false);
            dqLayout3.setClickable(false);

            wrapLayout.setAlpha(.30f);
            learnAboutRewardsLabel.setVisibility(View.VISIBLE);
        }
        else {
            dqLayout1.setAlpha(1.0f);
            dqLayout2.setAlpha(1.0f);
            dqLayout3.setAlpha(1.0f);

            dqLayout1.setClickable(true);
            dqLayout2.setClickable(true);
            dqLayout3.setClickable(true);

            wrapLayout.setAlpha(1.0f);
            learnAboutRewardsLabel.setVisibility(View.GONE);
        }

        // Without a delivery date, the generic card texts are shown; with one, the subtitle
        // becomes the delivery-date string, a space and the formatted date.
        if (info.vita.cardDeliveryDate == null) {
            lostTitleText.setText(getResources().getString(R.string.vitality_drive_card));
            lostSubTitleText.setText(getResources().getString(R.string.vitality_number_card));
        }
        else {
            lostTitleText.setText(getResources().getString(R.string.vitality_in_case));
            lostSubTitleText.setText(getResources().getString(R.string.vitality_card_delivery_date) + " " +
                    dateFormat.format(info.vita.cardDeliveryDate));
        }

        if (info.vita.cardNumber != null) {
            cardNumberText.setText(info.vita.cardNumber);
        }
        else {
            // Setting an empty string clears a number left from earlier data.
            cardNumberText.setText("");
        }

        statusText.setText(info.vita.status);

        dqPointsText.setText(Integer.valueOf(info.vita.score).toString());

        String monthPoints = getString(R.string.vitality_summary_points) + " " + info.vita.month;
        dqMonthPointsText.setText(monthPoints);

        // The point total is coloured by its band against vita.max, using the same scoreColor
        // bands as the detail rows.
        dqPointsText.setTextColor(Color.parseColor(scoreColor(info.vita.score, info.vita.max)));

        // Two decimals with an R prefix, so 12.5 shows as "R12.50"; String.format without a locale
        // uses the device's decimal separator.
        cashbackText.setText(String.format("R%.2f", info.vita.cashback));

        rewardsPercentText.setText(info.rewards.percent + "%");

        rewardsSpendText.setText("R" + info.rewards.spend);

        rewardsDqPointsText.setText(Integer.valueOf(info.rewards.points).toString());

        VitalityScore drivingBehaviourScore = info.getDrivingBehaviourScore();

        drivingBehaviourScoreText.setText(Integer.valueOf(drivingBehaviourScore.score).toString());
        drivingBehaviourMaxText.setText(Integer.valueOf(drivingBehaviourScore.max).toString());

        VitalityScore vehicleSafetyScore = info.getVehicleSafetyScore();

        vehicleSafetyScoreText.setText(Integer.valueOf(vehicleSafetyScore.score).toString());
        vehicleSafetyMaxText.setText(Integer.valueOf(vehicleSafetyScore.max).toString());

        VitalityScore awarenessScore = info.getKnowledgeAwarenessScore();

        awarenessScoreText.setText(Integer.valueOf(awarenessScore.score).toString());
        awarenessMaxText.setText(Integer.valueOf(awarenessScore.max).toString());

        gaugeMaxLabel.setText(Integer.valueOf(info.vita.max).toString());

        // The button text depends on whether the rewards app is installed now; the click handler
        // checks again at tap time.
        if (isPackageInstalled("za.co.veltavo.consumer")) {
            rewardsButton.setText(R.string.vitality_rewards_button_exists);
        }
        else {
            rewardsButton.setText(R.string.vitality_rewards_button_install);
        }

        // Maps the score onto a half turn: 600 of a 1200 max gives 180 / 1200 * 600 = 90 degrees.
        // Float division keeps fractions.
        float angle = 180.0f / info.vita.max * info.vita.score;
        gaugeArrow.setRotation(angle);

        // Listeners are set again on every update and capture this info, so taps use the latest
        // data. The score > 0 check inside each one keeps a zero-score tile from opening the
        // detail screen.
        dqLayout1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (info.vita.score > 0) {
                    // Each tile hands its own VitalityScore to the detail fragment, which reads it
                    // from its arguments.
                    mActivity.showFragment("VitalityDetailFragment", VitalityDetailFragment.newInstance(info.getDrivingBehaviourScore()));
                }
            }
        });

        dqLayout2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (info.vita.score > 0) {
                    mActivity.showFragment("VitalityDetailFragment", VitalityDetailFragment.newInstance(info.getVehicleSafetyScore()));
                    mActivity.showFragment("VitalityDetailFragment");
                }
            }
        });

        dqLayout3.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if (info.vita.score > 0) {
                    mActivity.showFragment("VitalityDetailFragment", VitalityDetailFragment.newInstance(info.getKnowledgeAwarenessScore()));
                    mActivity.showFragment("VitalityDetailFragment");
                }
            }
        });

        rewardsButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Checked again at tap time because the app may have been installed or removed
                // since the text was set.
                if (isPackageInstalled("za.co.veltavo.consumer") && info != null) {
                    // Launches the installed app and passes vita.recipientEntity as an int extra.
                    launchAppWithRecipient("za.co.veltavo.consumer", info.vita.recipientEntity);
                }
                else {
                    // Without the app, the tap opens its store page instead.
                    openStorePage("za.co.veltavo.consumer");
                }
            }
        });

    }

    /**
     * Scales score/max to the range 0 to 19 and rounds. Below 3 gives the first colour, 3 to 7 the
     * second, 8 to 12 the third, and 13 or more the last. Example: 450 of 1000 gives 8.55, which
     * rounds to 9, the third colour. A score above max still lands in the last band. It is public
     * static so VitalityDetailFragment can colour its rows the same way.
     */
    public static String scoreColor(float score, float max) {
        int percent = Math.round((float)score / (float) max * 19);

        if (percent < 3) {
            return "#ec6f42";
        }
        else if (percent < 8) {
            return "#f8b32a";
        }
        else if (percent < 13) {
            return "#a7b936";
        }
        else {
            return "#419139";
        }
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = mActivity.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; that
            // exception is the only "not installed" signal here.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void launchAppWithRecipient(String packagename, int recipientEntity) {
        // Uses the package's launch intent and adds recipientEntity as an int extra under the key
        // "recipientEntity".
        Intent i = mActivity.getPackageManager().getLaunchIntentForPackage(packagename);
        Bundle extras = new Bundle();
        extras.putInt("recipientEntity", recipientEntity);
        i.putExtras(extras);
        startActivity(i);
    }

    private void openStorePage(String packagename) {
        try {
            // Tries the store app's market: link first; if no activity handles it, the web store
            // page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)));
        }
    }

}
