/*
 * Lets the user start and stop the recording service and start or stop manual and mock drives
 * through MockTripManager. A spinner sets the drive method (manual, or tag or automatic depending
 * on the account) into mMethod, and the start/stop button reads that together with
 * mRecordingLevel. The @Subscribe handlers keep the button and the two yes/no labels in step with
 * recording-level and service-state events. onResume calls the same handlers directly so the
 * screen reflects the current state after a pause.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.datamodel.MockTripManager;
import com.talvario.drivewell.model.types.ServiceRunningState;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ManualRecordFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "ManualRecordFragment";
    Button mStartStopButton;
    /**
     * Starts at LOW so the button acts as "start" until a level arrives; afterwards it holds the
     * last non-null level seen by onRecordingLevelChanged, which onClick uses to choose start or
     * stop.
     */
    RecordingLevel mRecordingLevel = RecordingLevel.LOW;
    MockTripManager mMockTripManager;
            Spinner mSpinner;
    TextView mIsServiceRunning;
    TextView mIsTripRecording;

    /**
     * Set only by the spinner listener: position 0 gives MANUAL, position 1 gives TAG or
     * AUTOMATIC.
     */
    DriveStartStopMethod mMethod;

    public static ManualRecordFragment newInstance() {
        ManualRecordFragment frag = new ManualRecordFragment();
        CLog.v(TAG, "ManualRecordFragment newInstance");
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout and title resources for this screen through the inherited fields.
        mLayoutResId = R.layout.fragment_manual_record;
        mTitleResId = R.string.menu_manual_record;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mMockTripManager = MockTripManager.get(getContext());

        mIsServiceRunning = (TextView)mFragmentView.findViewById(R.id.isServiceRunning);
        mIsTripRecording = (TextView)mFragmentView.findViewById(R.id.isTripRecording);

        // The service toggle checks CmtService.isRunning() at click time, so it always does the
        // opposite of the current state; the "running" label is updated by onServiceReadyChanged,
        // not here.
        mFragmentView.findViewById(R.id.startStopServiceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CmtService.isRunning()) {
                    mMockTripManager.stopService();
                    toast(TAG, "Stopping service", Toast.LENGTH_LONG);

                } else {
                    mMockTripManager.startService();
                    toast(TAG, "Starting service", Toast.LENGTH_LONG);

                }
            }
        });

        mStartStopButton = (Button)mFragmentView.findViewById(R.id.startStopButton);

        mSpinner = (Spinner) mFragmentView.findViewById(R.id.manual_spinner);
        // The list always has two entries, and the second entry's label depends on isTagUser().
        List<String> strings = new ArrayList<String>();
        strings.add(getString(R.string.manualRecordManual));
        if (mModel.getAccountManager().isTagUser()){
            strings.add(getString(R.string.mockTagTrip));
        }else {
            strings.add(getString(R.string.mockAutomaticTrip));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, strings);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 checks isTagUser() again, so the method matches the label that was
                // shown. For example, a tag user picking the second entry gets TAG.
                switch (position) {
                    case 0:
                        mMethod = DriveStartStopMethod.MANUAL;
                        break;
                    case 1:
                        if (mModel.getAccountManager().isTagUser()) {
                            mMethod = DriveStartStopMethod.TAG;
                        } else {
                            mMethod = DriveStartStopMethod.AUTOMATIC;
                        }
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mStartStopButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the current level and service state through the same handlers the event bus calls,
        // so changes missed while the screen was paused are shown.
        onRecordingLevelChanged(mModel.getServiceManager().getRecordingLevel());
        onServiceReadyChanged(CmtService.isRunning()?ServiceRunningState.RUNNING:ServiceRunningState.NOT_RUNNING);
    }

    @Subscribe
    public void onRecordingLevelChanged(RecordingLevel level) {
        CLog.v(TAG, "onRecordingLevelChanged " + level);
        // A null level is ignored, so the previous level and button stay in place.
        if (level==null) {
            return;
        }
        mRecordingLevel = level;
        // Only HIGH and LOW change the button; any other level leaves it as it is.
        switch (level) {
            case HIGH: {
                showStopButton();
                break;
            }
            case LOW: {
                showStartButton();
                break;
            }
        }
        // The label reads "yes" only for HIGH.
        mIsTripRecording.setText(level == RecordingLevel.HIGH ? R.string.yes : R.string.no);
    }

    @Subscribe
    public void onServiceReadyChanged(ServiceRunningState state) {
        mIsServiceRunning.setText(state == ServiceRunningState.RUNNING ? R.string.yes : R.string.no);
    }

    @Override
    public void onClick(View v) {

        CLog.v(TAG, "onClick, service running=" + CmtService.isRunning());
        // respond to the start/stop button
        if (v.getId() == R.id.startStopButton) {
            CLog.v(TAG, "startStopButton clicked ");
            // HIGH means a drive is being recorded, so the click stops it. The stop call follows
            // the spinner's current selection, not the method that was used to start the drive.
            if (mRecordingLevel == RecordingLevel.HIGH) {
                switch(mMethod) {
                    case MANUAL:
                        mMockTripManager.stopDriveManually();
                        break;
                    case AUTOMATIC:
                        mMockTripManager.stopMockDrive(DriveStartStopMethod.AUTOMATIC);
                        break;
                    case TAG:
                        mMockTripManager.stopMockDrive(DriveStartStopMethod.TAG);
                        break;
                }
            } else if (mRecordingLevel == RecordingLevel.LOW) {
                switch(mMethod) {
                    case MANUAL:
                        // A manual start passes the text typed into the canned trip identifier
                        // field, then clears the field so the next start begins empty.
                        EditText id = (EditText) mFragmentView.findViewById(R.id.cannedTripIdentifier);
                        String word = id.getText().toString();

                        mMockTripManager.startDriveManually(word);
                        id.setText("");
                        break;
                    case AUTOMATIC:
                        mMockTripManager.startMockDrive(DriveStartStopMethod.AUTOMATIC);
                        break;
                    case TAG:
                        mMockTripManager.startMockDrive(DriveStartStopMethod.TAG);
                        break;
                }
            }
        }
    }

    /**
     * This and showStopButton differ only in label and background; both leave the button enabled
     * and visible.
     */
    private void showStartButton() {
        mStartStopButton.setText(R.string.manualRecordStart);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_green);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

    private void showStopButton() {
        mStartStopButton.setText(R.string.manualRecordStop);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_red);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }
}
