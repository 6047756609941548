package za.co.veltavo.insure.drivingapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NewResultsPushTest extends AppTest {
    @Test
    public void newResultsPushFetchesTheTrip() throws Exception {
        ListView list = tripList();
        // The server scores a new trip and pushes NEW_RESULTS; FCM delivers it to the app.
        JsonObject trip = serverUser(1).getAsJsonArray("trips").get(0).getAsJsonObject().deepCopy();
        trip.addProperty("drive_id", "drive-4");
        trip.addProperty("processing_sequence", 4);
        trip.getAsJsonObject("start").addProperty("ts", "2026-12-16T07:05:00Z");
        trip.getAsJsonObject("end").addProperty("ts", "2026-12-16T07:40:00Z");
        serverUser(1).getAsJsonArray("trips").add(trip);
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, DwPushMessageIntentService.class)
                .putExtra("collapse_key", "NEW_RESULTS").putExtra("custom_text", "Your trip is scored"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        // The user comes back to the app (again, until the fetch job is done): the trip list shows
        // the trip the job fetched.
        for (int i = 0; i < 20 && list.getAdapter().getCount() < 4; i++) {
            controller.pause().resume();
            waitFor("the list", () -> true);
            Thread.sleep(500);
        }
        waitFor("the new trip", () -> list.getAdapter().getCount() == 4);
    }
}
