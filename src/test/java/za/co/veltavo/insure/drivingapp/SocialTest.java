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
public class SocialTest extends AppTest {
    @Test
    public void acceptFriendRequestOnDashboard() throws Exception {
        signIn();
        waitFor("the friend request", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().contains("lerato"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new friend", () -> serverUser(1).getAsJsonArray("friends").contains(new com.google.gson.JsonPrimitive(3)));
        assertTrue(serverUser(3).getAsJsonArray("friends").contains(new com.google.gson.JsonPrimitive(1)));
    }

    @Test
    public void leaderboardRanksDrivers() throws Exception {
        signIn();
        show("VariableLeaderboardFragment");
        waitForScreen(VariableLeaderboardFragment.class);
        ListView categories = (ListView) view(R.id.leaderboard_list);
        waitFor("the categories", () -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
        categories.performItemClick(null, 0, 0);
        waitForScreen(LeaderboardFragment.class);
        ExpandableListView list = (ExpandableListView) screen(LeaderboardFragment.class).getView().findViewById(R.id.leaderboard);
        waitFor("the ranking", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3);
        android.view.View top = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("lerato", ((android.widget.TextView) top.findViewById(R.id.leaderboardItemName)).getText().toString());
    }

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
