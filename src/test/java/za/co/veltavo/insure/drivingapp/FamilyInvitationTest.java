/*
 * Seeds the fake server with a pending membership of user 1 in group 1, then signs in and expects
 * the invitations dialog. It presses join and expects that same record's status to become MEMBER.
 */
package za.co.veltavo.insure.drivingapp;

import android.support.v4.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FamilyInvitationTest extends AppTest {
    @Test
    public void acceptInvitationOnDashboard() throws Exception {
        // Lerato, admin of her family, has invited Thandi.
        JsonObject invite = JsonParser.parseString("{\"id\":2,\"user_id\":1,\"group_id\":1,\"membership_status\":\"INVITE_PENDING\","
                + "\"created_date\":\"2026-12-15T10:00:00Z\",\"last_modified_date\":\"2026-12-15T10:00:00Z\"}").getAsJsonObject();
        // The test keeps a reference to the invite object it adds, so the last wait reads it
        // directly. That check passes only if the server updates this object in place.
        server.data.getAsJsonArray("usergroups").add(invite);
        signIn();
        waitFor("the invitation", () -> app.getSupportFragmentManager().findFragmentByTag("InvitationsDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("InvitationsDialogFragment");
        // The dialog's content may be the fragment's own view or the Dialog's window, so the wait
        // accepts either one.
        waitFor("its buttons", () -> dialog.getView() != null || dialog.getDialog() != null);
        // Uses the fragment view when there is one, and otherwise the window's decor view, to find
        // the join button.
        android.view.View root = dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.but_join_group).performClick();
        ShadowLooper.idleMainLooper();
        waitFor("the membership", () -> "MEMBER".equals(invite.get("membership_status").getAsString()));
    }
}
