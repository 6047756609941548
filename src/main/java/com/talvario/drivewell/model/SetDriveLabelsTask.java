package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsRequest;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Uploads drive labels changed locally, together with a sequence number, and applies the server's
 * labels and sequence on success.
 */
class SetDriveLabelsTask extends AppServerAsyncTask<TripLabelsRequest, TripLabelsResponse> {
    public static final String TAG = "SetDriveLabelsTask";

    final Model mModel;
    public SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        // The request body starts as null. It is built in doInBackgroundStartCallback from the
        // labels changed at that moment.
        super(HttpMethod.POST, "/mobile/v3/set_drive_labels", null, new TypeToken<TripLabelsRequest>(){}.getType(), new TypeToken<TripLabelsResponse>(){}.getType(), callback, TAG,  model);
        mModel = model;
    }

    @Override
    protected void doInBackgroundStartCallback() {
        List<TripLabel> driveLabels =  mModel.getTripManager().getChangedDriveLabels();
        if (driveLabels.size() == 0) {
            // With no changed labels the task is marked inactive and mPostData stays unset.
            mIsActive = false;
            return;
        }

        int sequenceNumber = getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");

        mPostData = new TripLabelsRequest(sequenceNumber, driveLabels);
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i(TAG, mTaskId + " doInBackgroundEndCallback start success="+response.isSuccess);
        if (response.isSuccess) {
            // The server's labelSequence becomes the number sent with the next upload.
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", response.labelSequence);
            // clear the changed flag only in those labels we successfully uploaded
            // note: this is not the same as clearing the whole list, because new labels may have changed in the meantime
            TripLabelsRequest request = mPostData;
            mModel.getTripManager().clearChangedDriveLabels(request.driveLabels);

            // update local state with state returned from server.
            mModel.getTripManager().recordDriveLabels(response.driveLabels);

        }

    }
}
