/*
 * Gives the tag to user 3 on the server and signs in as user 1. After the phone's single
 * connection it must not connect again for twenty seconds, and no session key, pulled log bytes or
 * connection report may result.
 */
package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TagDevice;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TagRefusedTest extends AppTest {
    @Test
    public void someoneElsesTagIsNotAuthorized() throws Exception {
        serverUser(1).getAsJsonObject("profile").addProperty("tag_user", true);
        JsonObject serverTag = server.data.getAsJsonArray("tags").get(1).getAsJsonObject();
        // Assigning the tag to another user id is what makes the server refuse it.
        serverTag.addProperty("user_id", 3);
        TagDevice tag = tag(1, true, 1);
        bluetooth = true;
        signIn();
        // Lerato's tag is in range: the server refuses it, and the phone leaves it alone for a while.
        waitForTag("a connection", tag, () -> tag.connections() == 1);
        long until = android.os.SystemClock.uptimeMillis() + 20_000;
        waitForTag("twenty seconds", tag, () -> android.os.SystemClock.uptimeMillis() > until);
        // A count still at one shows the phone did not reconnect within the window.
        assertEquals(1, tag.connections());
        assertFalse(serverTag.has("session_key"));
        assertEquals(0, tag.pulledBytes());
        assertNull(alert("register_tag_connection"));
    }
}
