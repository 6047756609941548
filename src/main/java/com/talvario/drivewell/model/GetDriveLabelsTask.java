/*
 * Fetches drive labels from the app server with a GET and stores them through the trip manager.
 * The request carries the sequence number saved under DRIVE_LABEL_SEQUENCE. Only a successful
 * response replaces that number and records its labels, so a failed call leaves the next request
 * unchanged.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

class GetDriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {

    public static final String TAG = "GetDriveLabelsTask";

    static final String DRIVE_LABEL_SEQUENCE = "com.talvario.drivewell.DRIVE_LABEL_SEQUENCE";

    final Model mModel;

    public GetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_labels", null, null,
                new TypeToken<TripLabelsResponse>() {}.getType(), callback, TAG, model);

        mModel = model;
    }

    @Override
    protected void doInBackgroundStartCallback() {
        // Runs in the background before the request is sent, so the parameter holds the sequence
        // saved by the latest successful call.
        addParameter("label_sequence", ""+getSequenceNumber(DRIVE_LABEL_SEQUENCE));
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse result) {
        CLog.i(TAG, mTaskId+" doInBackgroundEndCallback start success="+result.isSuccess);
        if (result.isSuccess) {
            setSequenceNumber(DRIVE_LABEL_SEQUENCE, result.labelSequence);
            mModel.getTripManager().recordDriveLabels(result.driveLabels);
        }
    }

}
