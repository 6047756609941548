/*
 * Drives with a simulated tag in range: the phone connects, pulls the tag's whole log, reports the
 * connection and starts a drive. The tag diagnostics screen must then list exactly one tag, and
 * the vehicle detail screen must show its address in lower case. The private text helper flattens
 * a list row so the address can be found in any of its views.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.app.TagDiagnosticsFragment;
import com.talvario.drivewell.app.VehicleDetailFragment;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TagDevice;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TagDriveTest extends AppTest {
    @Test
    public void driveWithTheTagInRange() throws Exception {
        serverUser(1).getAsJsonObject("profile").addProperty("tag_user", true);
        TagDevice tag = tag(0, true, 3);
        bluetooth = true;
        signIn();
        // In the car: the tag advertises until the phone connects, is authorized and has pulled its logs.
        waitForTag("the tag's logs", tag, () -> tag.pulledBytes() == tag.logLength());
        waitFor("the connection's report", () -> alert("register_tag_connection") != null);
        assertNotNull(tag.deviceId());
        waitFor("the tag's trip", TelematicsManager::isInDrive);

        show(TagDiagnosticsFragment.TAG);
        waitForScreen(TagDiagnosticsFragment.class);
        ListView tags = (ListView) view(R.id.tagList);
        // Exactly one entry is awaited, so the single simulated tag must be listed once.
        waitFor("the tag listed", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 1);
        // The row's texts are joined by the text helper, so the address matches whichever view in
        // the row holds it.
        assertTrue(text(laidOut(tags).getChildAt(0)).contains("c0:ff:ee:00:00:01"));

        // The car's detail shows its tag, whose address the server gives in capitals.
        show("VehiclesFragment");
        waitForScreen(DashboardVehiclesFragment.class);
        ListView vehicles = (ListView) view(R.id.vehiclesList);
        waitFor("the vehicle", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 1);
        laidOut(vehicles).getChildAt(0).performClick();
        waitForScreen(VehicleDetailFragment.class);
        assertTrue(view(R.id.tagLayout).isShown());
        assertEquals("c0:ff:ee:00:00:01", ((TextView) view(R.id.mac).findViewById(R.id.body)).getText().toString());
    }

    /**
     * Returns a TextView's text directly; for a ViewGroup it recurses depth-first, appending each
     * child's text and a space; any other view yields an empty string.
     */
    private static String text(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(text(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
        }
        return b.toString();
    }
}
