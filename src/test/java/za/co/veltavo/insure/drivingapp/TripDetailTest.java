/*
 * Walks the trip detail screen for three rows of the trip list. The test opens the latest trip and
 * finds its braking marker. It sends feedback from that marker's info window and checks that the
 * mail names the trip and the marker. It then checks the earlier trip's severe-cornering marker.
 * Last, it changes the server's data for a trip, pulls the trip list again, waits for the result
 * file to be rewritten, and opens the third row. openTrip hands back each activity controller
 * through a one-slot array, so the test can destroy one activity before opening the next.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.talvario.drivewell.app.TripDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TripDetailTest extends AppTest {
    /** Opens the trip of the row in its detail screen and returns the screen's map. */
    private GoogleMap openTrip(ListView list, int row, ActivityController<?>[] controller) throws Exception {
        list.performItemClick(list.getChildAt(row), row, row);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TripDetailActivity> c = Robolectric.buildActivity(TripDetailActivity.class, next).setup();
        // The caller gets the controller back through this slot so it can tear the activity down
        // after its checks.
        controller[0] = c;
        // The map arrives in a callback, so a one-slot array carries it out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The map and the summary view both come up asynchronously, so openTrip waits for both
        // before returning.
        waitFor("the trip summary", () -> map[0] != null && c.get().findViewById(R.id.driveDistanceForDurationTextView) != null);
        return map[0];
    }

    /**
     * True when any outbox message has exactly this subject and contains the text. The outbox is
     * read afresh on each call, so the check can be polled.
     */
    private boolean mailed(String subject, String text) {
        for (JsonElement e : outbox()) {
            if (e.getAsJsonObject().get("subject").getAsString().equals(subject) && e.getAsJsonObject().get("text").getAsString().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void tripRouteEventsAndFeedback() throws Exception {
        ListView list = laidOut(tripList());
        // The latest trip's result file comes from the storage: its route and its two events.
        File result = new File(app.getDir("results", 0), "drive-3.gz");
        // The result file must be on disk before the trip opens, or the map would have no route or
        // events to draw.
        waitFor("the trip's result file", result::exists);
        ActivityController<?>[] c = new ActivityController<?>[1];
        GoogleMap map = openTrip(list, 0, c);
        waitFor("the route and the event markers", () -> !map.getPolylines().isEmpty() && !map.getMarkers().isEmpty());
        Marker braking = null;
        for (Marker m : map.getMarkers()) {
            // If several markers carry the braking title, the last one found wins.
            if (app.getString(R.string.mapTripLegendBraking).equals(m.getTitle())) braking = m;
        }
        assertNotNull(braking);
        // Tapping the event opens its info window; its feedback link opens the feedback dialog.
        map.tap(braking);
        assertTrue(map.getInfoWindow().findViewById(R.id.infowindow_feedback).performClick());
        // The feedback link raises an alert first; its neutral button leads on to the feedback
        // dialog fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the pending fragment transaction, so the dialog fragment can
        // then be found by its tag.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog feedback = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                ((TripDetailActivity) c[0].get()).getSupportFragmentManager().findFragmentByTag("TripDetailFeedbackDialog")).getDialog();
        ((android.widget.EditText) feedback.findViewById(R.id.feedback_comment)).setText("I braked for a dog");
        feedback.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Both strings must appear in support mail: the typed comment and the trip's file name.
        waitFor("the feedback on the server", () -> mailed("support", "I braked for a dog") && mailed("support", "drive-3"));
        // The feedback names the tapped event's marker.
        assertTrue(mailed("support", "\"title\":\"" + braking.getTitle() + "\""));
        // Each detail activity is destroyed before openTrip is called again, because the one-slot
        // array is reused.
        c[0].pause().stop().destroy();
        // The trip before it has a severe cornering event, marked as one.
        GoogleMap earlier = openTrip(list, 1, c);
        String cornering = app.getString(R.string.mapTripSevereCornering);
        waitFor("the cornering marker", () -> earlier.getMarkers().stream().anyMatch(m -> cornering.equals(m.getTitle())));
        c[0].pause().stop().destroy();
        // A trip whose file changed on the storage is fetched again; a trip with none still opens.
        long size = result.length();
        // The wait below expects that removing this event changes drive-3.gz. The pull uses no
        // delay so the change is fetched at once.
        serverUser(1).getAsJsonArray("trips").get(2).getAsJsonObject().getAsJsonArray("events").remove(1);
        app.getModel().getTripManager().pullTripList(com.talvario.drivewell.model.types.Delay.NONE, null);
        waitFor("the changed result file", () -> result.length() != size);
        // Only reaching the summary is checked here; the map that openTrip returns is not used.
        openTrip(list, 2, c);
        c[0].pause().stop().destroy();
    }
}
