/*
 * Drives a trip from the trip list into its detail activity, marks it as a business trip with a
 * note through the bulk-edit dialog, then opens the log-book email dialog and expects a report
 * mail that carries the note. The fake server's user record is shared state: once the label
 * reaches it, the test moves that trip's start time so the trip falls inside the log book's tax
 * year. logBookMailed is the condition for the final wait.
 */
package za.co.veltavo.insure.drivingapp;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.drivewell.app.TripDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BusinessTripTest extends AppTest {
    /**
     * Returns true on the first outbox entry with the report subject, a text containing the note
     * and the expected recipient, and false otherwise, including for an empty outbox. Every entry
     * needs subject, text and to members, or getAsString fails on the missing one.
     */
    private boolean logBookMailed() {
        for (JsonElement e : outbox()) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("subject").getAsString().equals("business trip report") && m.get("text").getAsString().contains("Client visit")
                    && m.get("to").getAsString().equals("thandi@example.com")) return true;
        }
        return false;
    }

    @Test
    public void markBusinessTripAndEmailLogBook() throws Exception {
        ListView list = laidOut(tripList());
        // Clicking row 0 only records the started intent in Robolectric, so the test takes that
        // intent and builds the detail activity from it by hand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<TripDetailActivity> c = Robolectric.buildActivity(TripDetailActivity.class, next).setup();
        Shadows.shadowOf(c.get()).clickMenuItem(R.id.menu_bulk_edit);
        // Idling first lets the dialog opened from the menu be created, so getLatestDialog returns
        // it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.tripBusinessRadioBusiness)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.tripBusinessNoteEditText)).setText("Client visit");
        // The idle after the positive button lets work queued by the save run before the detail
        // activity is torn down.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c.pause().stop().destroy();
        // The log book of a tax year (March to February) goes by email.
        show("EmailLogBookFragment");
        DialogFragment logBook = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("EmailLogBookFragment");
        // Opening the log book sends the trip's new label.
        waitFor("the label on the server", () -> serverUser(1).getAsJsonArray("drive_labels").toString().contains("Client visit"));
        // The trip started at noon on the last day of the tax year that ended this February.
        String driveId = serverUser(1).getAsJsonArray("drive_labels").get(0).getAsJsonObject().get("drive_id").getAsString();
        for (JsonElement t : serverUser(1).getAsJsonArray("trips")) {
            if (t.getAsJsonObject().get("drive_id").getAsString().equals(driveId)) {
                // atEndOfMonth on February of the current year gives the 29th in a leap year and
                // the 28th otherwise, so ts becomes that day followed by T12:00:00Z.
                t.getAsJsonObject().getAsJsonObject("start").addProperty("ts", java.time.YearMonth.now().withMonth(2).atEndOfMonth() + "T12:00:00Z");
            }
        }
        // Both the option and the send button are looked up from the root of the dialog's window.
        View root = logBook.getDialog().findViewById(R.id.emailText2).getRootView();
        root.findViewById(R.id.emailText2).performClick();
        root.findViewById(R.id.tripEmailEmailTripsButton).performClick();
        waitFor("the log book mail", this::logBookMailed);
    }
}
