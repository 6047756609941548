/*
 * Checks that when the server's user record loses its session_id, a forced trip-list pull is
 * refused and the app signs itself out. It expects three things: the callback's deauthorized hook
 * fires, the app returns to WelcomeFragment, and the model reports no authentication. The refused
 * flag is volatile because the callback sets it and waitFor's polling reads it.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.WelcomeFragment;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TripListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest extends AppTest {
    private volatile boolean refused;

    @Test
    public void sessionUnknownToTheServerSignsOut() throws Exception {
        signIn();
        // The server ends the session: the next call is refused with NOT_AUTHORIZED.
        serverUser(1).remove("session_id");
        // Only deauthorized records anything; enqueued, skipped and post stay empty because the
        // test checks just the refusal.
        app.getModel().getTripManager().pullTripList(Delay.FORCED, new QueuedNetworkCallback<TripListResponse>() {
            @Override
            public void enqueued() {
            }

            @Override
            public void deauthorized(TripListResponse result) {
                refused = true;
            }

            @Override
            public void skipped() {
            }

            @Override
            public void post(TripListResponse result) {
            }
        });
        waitFor("the refusal", () -> refused);
        waitForScreen(WelcomeFragment.class);
        assertFalse(app.getModel().isAuthenticated());
    }
}
