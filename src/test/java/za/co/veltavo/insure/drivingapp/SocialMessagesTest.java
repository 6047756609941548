/*
 * Seeds an unread incoming cheer into the server user's messages before sign-in. The test then
 * polls the app's own SQLite message store until that message's friend_id, 3, appears among rows
 * with was_sent = 0.
 */
package za.co.veltavo.insure.drivingapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialMessagesTest extends AppTest {
    @Test
    public void unreadCheerIsKeptOnTheDevice() throws Exception {
        // Lerato has sent Thandi a cheer that Thandi has not read.
        JsonObject cheer = new JsonObject();
        cheer.addProperty("id", 1);
        cheer.addProperty("friend_id", 3);
        cheer.addProperty("was_sent", false);
        cheer.addProperty("message_date", "2026-12-16T08:00:00Z");
        cheer.addProperty("message_type", "CHEER");
        serverUser(1).getAsJsonArray("messages").add(cheer);
        signIn();
        waitFor("the cheer in the message store", () -> {
            java.io.File db = app.getDatabasePath("soc_msg.ui.talvario.db");
            // The database file may not exist until the app first stores a message, so a missing
            // file counts as not yet.
            if (!db.exists()) return false;
            SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // Only the first unread row is read, so the seeded cheer must be the only unread
            // message or come first.
            try (Cursor c = d.rawQuery("SELECT friend_id FROM social_messages WHERE was_sent = 0", null)) {
                return c.moveToFirst() && c.getInt(0) == 3;
            } finally {
                d.close();
            }
        });
    }
}
