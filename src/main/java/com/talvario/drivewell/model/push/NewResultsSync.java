/*
 * Specialises PushSync for new results: the job starts a FetchNewResultsModel and ends when the
 * bus posts a TripListChange. A fresh subscriber and model are built each time the job starts.
 */
package com.talvario.drivewell.model.push;

import com.talvario.drivewell.model.FetchNewResultsModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public class NewResultsSync extends PushSync {

    class Subscriber {
        @Subscribe
        public void onTripsChanged(TripListChange data) {
            CLog.i(TAG, "onTripsChanged " + data);
            endJob();
        }
    }

    private static final String TAG = "NewResultsSync";

    @Override
    Object getSubscriber() {
        return new Subscriber();
    }

    @Override
    Model getModel() {
        return new FetchNewResultsModel(this);
    }
}
