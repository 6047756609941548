package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.talvario.drivewell.app.InviteFriendsFragment;
import com.talvario.drivewell.app.LeaderboardFragment;
import com.talvario.drivewell.app.VariableLeaderboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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
