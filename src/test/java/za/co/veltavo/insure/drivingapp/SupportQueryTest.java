/*
 * Submits a support query from the help screen, then waits until an entry with the typed text
 * appears in outbox().
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.Spinner;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SupportQueryTest extends AppTest {
    @Test
    public void submitQueryFromHelp() throws Exception {
        signIn();
        show("HelpFragment");
        waitForScreen(HelpFragment.class);
        click(R.id.btn_help_have_query);
        waitForScreen(SubmitQueryFragment.class);
        Spinner categories = (Spinner) view(R.id.sp_submit_query_category);
        waitFor("the query categories", () -> categories.getAdapter() != null && categories.getAdapter().getCount() >= 2);
        // The last category is chosen, which with two or more entries is never position 0, the
        // spinner's default.
        categories.setSelection(categories.getAdapter().getCount() - 1);
        type(R.id.edit_query_body, "My last trip is missing.");
        click(R.id.btn_submit_query);
        // Each poll scans the whole outbox for an exact match of the body text.
        waitFor("the query", () -> {
            for (JsonElement e : outbox()) {
                if (e.getAsJsonObject().get("text").getAsString().equals("My last trip is missing.")) return true;
            }
            return false;
        });
    }
}
