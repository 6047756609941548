package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonElement;
import com.talvario.drivewell.app.InviteFriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest extends AppTest {
    @Test
    public void inviteFriendByEmail() throws Exception {
        signIn();
        show("AddFriendFragment");
        waitForScreen(InviteFriendsFragment.class);
        type(R.id.email_input, "naledi@example.com");
        click(R.id.send_invites_button);
        waitFor("the invitation mail", () -> {
            for (JsonElement e : outbox()) {
                if (e.getAsJsonObject().get("to").getAsString().equals("naledi@example.com")) return true;
            }
            return false;
        });
    }
}
