package za.co.veltavo.insure.drivingapp;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talvario.drivewell.app.FamilyManagementFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyLeaveTest extends AppTest {
    private boolean member() {
        for (JsonElement e : server.data.getAsJsonArray("usergroups")) {
            if (e.getAsJsonObject().get("user_id").getAsLong() == 1) return true;
        }
        return false;
    }

    @Test
    public void leaveFamily() throws Exception {
        server.data.getAsJsonArray("usergroups").add(JsonParser.parseString("{\"id\":2,\"user_id\":1,\"group_id\":1,"
                + "\"membership_status\":\"MEMBER\",\"created_date\":\"2026-12-15T10:00:00Z\",\"last_modified_date\":\"2026-12-15T10:00:00Z\"}"));
        signIn();
        show("FamilyManagementFragment");
        waitForScreen(FamilyManagementFragment.class);
        RecyclerView members = (RecyclerView) view(R.id.vgv_family_members);
        waitFor("the two members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        Shadows.shadowOf(app).clickMenuItem(R.id.menu_leave_group);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the membership to end", () -> !member());
    }
}
