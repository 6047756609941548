package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.model.TripManager;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** The scheduler of the app's server calls: one request of a kind at a time, and none again too soon. */
@RunWith(RobolectricTestRunner.class)
public class TaskThrottlingTest extends AppTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void repeatedPullsAreThrottled() throws Exception {
        signIn();
        TripManager trips = app.getModel().getTripManager();
        // The pulls of the start may still run: a new pull is queued once they are done.
        waitFor("a pull to be queued", () -> {
            trips.pullTripList(Delay.SOON, record("first"));
            return events.contains("first enqueued");
        });
        // The same request while the first one runs is skipped.
        trips.pullTripList(Delay.SOON, record("second"));
        assertTrue(events.contains("second skipped"));
        waitFor("the first pull", () -> events.contains("first done"));
        // Within 20 seconds of its end, a pull that may wait is skipped; later it runs.
        trips.pullTripList(Delay.OK, record("third"));
        assertTrue(events.contains("third skipped"));
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        trips.pullTripList(Delay.OK, record("fourth"));
        assertTrue(events.contains("fourth enqueued"));
        waitFor("the fourth pull", () -> events.contains("fourth done"));
    }

    private QueuedNetworkCallback<TripListResponse> record(String name) {
        return new QueuedNetworkCallback<TripListResponse>() {
            @Override
            public void enqueued() {
                events.add(name + " enqueued");
            }

            @Override
            public void deauthorized(TripListResponse result) {
                events.add(name + " deauthorized");
            }

            @Override
            public void skipped() {
                events.add(name + " skipped");
            }

            @Override
            public void post(TripListResponse result) {
                events.add(name + " done");
            }
        };
    }
}
