/*
 * Opens the family members screen, waits for the toolbar's leave item to be enabled, clicks it and
 * confirms the alert. The test then waits until the server holds no usergroups row for user 1.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.DialogInterface;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyLeaveTest extends AppTest {
    /**
     * True if any row has user_id 1, whatever its status, so leaving passes only when the row is
     * removed.
     */
    private boolean member() {
        for (JsonElement e : server.data.getAsJsonArray("usergroups")) {
            if (e.getAsJsonObject().get("user_id").getAsLong() == 1) return true;
        }
        return false;
    }

    @Test
    public void leaveFamily() throws Exception {
        familyMembers();
        // Once the family is loaded, the toolbar's leave item can be used.
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        waitFor("the leave item", () -> menu.findItem(R.id.menu_leave_group) != null && menu.findItem(R.id.menu_leave_group).isEnabled());
        Shadows.shadowOf(app).clickMenuItem(R.id.menu_leave_group);
        // Pressing the positive button of the latest alert confirms the leave.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the membership to end", () -> !member());
    }
}
