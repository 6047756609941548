/*
 * Creates a family as user 1 and checks that the role is ADMIN, then opens the add-member screen
 * and waits for the group's invitation code. It invites one username and expects user 2 to be
 * INVITE_PENDING. Then it hands the group to user 2 and expects the next invite to be refused with
 * a toast. status reads the shared usergroups list on the fake server.
 */
package za.co.veltavo.insure.drivingapp;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.drivewell.app.FamilyDecisionFragment;
import com.talvario.drivewell.app.FamilyInviteNewMembersFragment;
import com.talvario.drivewell.app.FamilyManagementFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends AppTest {
    /**
     * Returns the status of the first row for userId and ignores later rows. It returns null when
     * the user has no row.
     */
    private String status(long userId) {
        for (JsonElement e : server.data.getAsJsonArray("usergroups")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("user_id").getAsLong() == userId) return r.get("membership_status").getAsString();
        }
        return null;
    }

    @Test
    public void createFamilyAndInviteByUsername() throws Exception {
        signIn();
        show("FamilyDecisionFragment");
        waitForScreen(FamilyDecisionFragment.class);
        click(R.id.but_create_family);
        waitForScreen(FamilyManagementFragment.class);
        assertEquals("ADMIN", status(1));
        waitFor("the add button", () -> view(R.id.img_add_member).isEnabled());
        click(R.id.img_add_member);
        waitForScreen(FamilyInviteNewMembersFragment.class);
        // Only groups index 0 is checked, so the new family must be the first group.
        waitFor("an invitation code", () -> server.data.getAsJsonArray("groups").get(0).getAsJsonObject().has("invitation_code"));
        ViewPager pager = (ViewPager) view(R.id.vp_invite_method);
        // Page 1 of the invite-method pager is username entry. The idle lets that page's views be
        // created before edit_username is looked up.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        ((EditText) view(R.id.edit_username)).setText("sipho");
        click(R.id.but_share_send_invitation);
        waitFor("the invitation", () -> "INVITE_PENDING".equals(status(2)));
        // Once another member is the admin, the server refuses the next invitation, and the
        // screen says so.
        for (JsonElement g : server.data.getAsJsonArray("groups")) {
            // Every group that user 1 created is reassigned to user 2.
            if (g.getAsJsonObject().get("create_user_id").getAsLong() == 1) g.getAsJsonObject().addProperty("create_user_id", 2);
        }
        ((EditText) view(R.id.edit_username)).setText("lerato");
        click(R.id.but_share_send_invitation);
        // The expected toast is built from the same resources as the app's message: the
        // network-error format filled with the generic system error.
        String refused = app.getString(R.string.family_error_sending_invite_due_to_network, app.getString(R.string.family_error_generic_system));
        waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }
}
