/*
 * Links an unactivated tag to a second vehicle reached through the more menu and the vehicles
 * list. The phone finds the pressed tag, and the user confirms it in a dialog. Success is checked
 * on the tag, which must be activated, and on the server data: the tag now has user_id 1 and a
 * session key, and the second vehicle records the tag's address.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.LinkTagSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TagDevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagLinkTest extends AppTest {
    @Test
    public void linkANewTagToAVehicle() throws Exception {
        JsonObject user = serverUser(1);
        user.getAsJsonObject("profile").addProperty("tag_user", true);
        // A second vehicle is added so the list has two rows and the link is made on the new one
        // at position 1.
        user.getAsJsonArray("vehicles").add(JsonParser.parseString("{\"short_vehicle_id\":2,\"vehicle_id\":\"V2\","
                + "\"registration\":\"CA 222-333\",\"make\":\"Volkswagen\",\"model\":\"Polo\",\"vehicle_type\":\"CAR\"}"));
        // Held before sign-in so the final asserts read the same server object the app's calls
        // change.
        JsonObject serverTag = server.data.getAsJsonArray("tags").get(1).getAsJsonObject();
        TagDevice tag = tag(1, false, 1);
        bluetooth = true;
        signIn();
        show("MoreFragment");
        waitForScreen(MoreMenuFragment.class);
        ListView items = (ListView) view(R.id.more_list);
        waitFor("the menu", () -> items.getAdapter() != null);
        // Row 2 of the more menu is taken to open the vehicles screen, so reordering that menu
        // breaks this step.
        laidOut(items).getChildAt(2).performClick();
        waitForScreen(DashboardVehiclesFragment.class);
        ListView vehicles = (ListView) view(R.id.vehiclesList);
        waitFor("two vehicles", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2);
        laidOut(vehicles).getChildAt(1).findViewById(R.id.button).performClick();
        waitForScreen(LinkTagScanFragment.class);
        // The server's instructions: press the tag's button.
        assertTrue(shadowOf((android.webkit.WebView) view(R.id.tag_button_press)).getLastLoadedUrl().contains("Press the button"));

        // The tag is pressed and advertises while the phone scans, until the phone has found it.
        waitForTag("the tag found", tag, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.tagLinkDetectTitle).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(found).getMessage().toString().contains("c0:ff:ee:00:00:02"));
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTag("the success screen", null, () -> screen(LinkTagSuccessFragment.class) != null);

        assertTrue(tag.isActivated());
        assertEquals(1, serverTag.get("user_id").getAsLong());
        assertTrue(serverTag.has("session_key"));
        // Lower-cased before comparing so the check holds whatever case the server stores the
        // address in.
        assertEquals("c0:ff:ee:00:00:02", user.getAsJsonArray("vehicles").get(1).getAsJsonObject().get("tag_mac_address").getAsString().toLowerCase());
    }
}
