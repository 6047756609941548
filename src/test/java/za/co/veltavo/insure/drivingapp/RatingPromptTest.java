/*
 * Adds two trips to user 1's server trip list, signs in, then leaves and returns four times. The
 * rating dialog must be absent before each return and showing after the fourth. Accepting it opens
 * a second dialog, and accepting that must start the store page for the app's package.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest extends AppTest {
    @Test
    public void fourthReturnAsksForARating() throws Exception {
        // Five trips, 78 km in all: more than the 4 trips and 40.24 km that the prompt waits for.
        JsonArray trips = serverUser(1).getAsJsonArray("trips");
        // The copies of the third trip get ids drive-4 and drive-5 and matching processing
        // sequences, so the list grows from three trips to five.
        for (int i = 4; i <= 5; i++) {
            JsonObject trip = trips.get(2).getAsJsonObject().deepCopy();
            trip.addProperty("drive_id", "drive-" + i);
            trip.addProperty("processing_sequence", i);
            trips.add(trip);
        }
        signIn();
        waitFor("the score", () -> app.findViewById(R.id.speedoScoreTextView) != null && !text(R.id.speedoScoreTextView).isEmpty());
        // The user leaves the app and comes back four times.
        for (int i = 0; i < 4; i++) {
            assertNull(app.getFragmentManager().findFragmentByTag("RatingDialog"));
            // A full pause, stop, restart and resume cycle counts as one return. Idling the looper
            // lets any dialog fragment be added before the next check.
            controller.pause().stop().restart().resume();
            ShadowLooper.idleMainLooper();
        }
        AlertDialog prompt = (AlertDialog) ((android.app.DialogFragment) app.getFragmentManager().findFragmentByTag("RatingDialog")).getDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(prompt, rate);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=za.co.veltavo.insure.drivingapp", store.getDataString());
    }
}
