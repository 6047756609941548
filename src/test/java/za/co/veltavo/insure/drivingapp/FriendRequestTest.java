/*
 * Signs in and waits for the dashboard's friend-request dialog, checks that its message names the
 * expected sender, and accepts it. It then checks on the server that users 1 and 3 each list the
 * other as a friend.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest extends AppTest {
    @Test
    public void acceptFriendRequestOnDashboard() throws Exception {
        signIn();
        waitFor("the friend request", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString().contains("lerato"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The link is polled for from user 1's side because the accept reaches the server after
        // the click. Once it is there, user 3's side is asserted directly.
        waitFor("the new friend", () -> serverUser(1).getAsJsonArray("friends").contains(new com.google.gson.JsonPrimitive(3)));
        assertTrue(serverUser(3).getAsJsonArray("friends").contains(new com.google.gson.JsonPrimitive(1)));
    }
}
