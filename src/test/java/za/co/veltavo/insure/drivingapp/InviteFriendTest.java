/*
 * Drives the invite-friends screen against a fake contacts provider. Both address-book contacts
 * are selected and three typed addresses are appended to the input, one with a doubled @. Sending
 * must mail the two contacts and the two well-formed typed addresses and leave the malformed one
 * out. The provider and the READ_CONTACTS grant are set up before sign-in, so the screen can read
 * contacts when it opens. mailed checks the outbox by each entry's "to" field.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.talvario.drivewell.app.InviteFriendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest extends AppTest {
    /** The phone's address book: two contacts with an address each. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with the same two rows, whatever the URI, selection or order. Each
         * requested column is filled from the row's id, name or address, with a lookup key of
         * "key" plus the id and the email item type, so the screen sees email rows; unknown
         * columns stay null. Example: the projection {CONTACT_ID, DATA1} yields the rows {"1",
         * first address} and {"2", second address}.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String[][] rows = {{"1", "Ayanda Dube", "ayanda@example.com"}, {"2", "Bongani Zulu", "bongani@example.com"}};
            for (String[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case ContactsContract.Data.CONTACT_ID: row[i] = r[0]; break;
                        case ContactsContract.Data.DISPLAY_NAME: row[i] = r[1]; break;
                        case ContactsContract.Data.DATA1: row[i] = r[2]; break;
                        case ContactsContract.Data.LOOKUP_KEY: row[i] = "key" + r[0]; break;
                        case ContactsContract.Data.MIMETYPE: row[i] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE; break;
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }
        /**
         * The address book is read-only: type lookup, insert, delete and update change nothing and
         * return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void inviteContactsAndTypedAddresses() throws Exception {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        signIn();
        show("AddFriendFragment");
        waitForScreen(InviteFriendsFragment.class);
        ListView contacts = (ListView) view(R.id.contacts_list);
        waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        // A ListView has no child views until it is laid out, and the clicks below pass getChildAt
        // results, so layout must come first.
        laidOut(contacts);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        // The field's current text is kept in front of the typed addresses rather than replaced.
        type(R.id.email_input, text(R.id.email_input) + "lindiwe.k@example.com, pieter@@broken, sam.naidoo@example.co.za");
        click(R.id.send_invites_button);
        waitFor("the invitation mails", () -> mailed("ayanda@example.com") && mailed("bongani@example.com")
                && mailed("lindiwe.k@example.com") && mailed("sam.naidoo@example.co.za"));
        assertFalse(mailed("pieter@@broken"));
    }

    /**
     * True only when some outbox entry's "to" equals the address exactly; no partial or
     * case-insensitive match counts.
     */
    private boolean mailed(String to) {
        for (JsonElement e : outbox()) {
            if (e.getAsJsonObject().get("to").getAsString().equals(to)) return true;
        }
        return false;
    }
}
