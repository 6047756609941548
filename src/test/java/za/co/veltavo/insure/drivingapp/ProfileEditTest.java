/*
 * Edits the first profile field, then checks that the typed value survives a pause and resume and
 * an activity recreation, and that saving sends it to the server. rows collects the profile's text
 * fields in depth-first order, so index 0 is the first-name row. A bus subscriber flags cached
 * profile events, which mark when the screen has reloaded after each lifecycle step.
 */
package za.co.veltavo.insure.drivingapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends AppTest {
    /**
     * Walks the view tree depth-first and appends every view with the profile row id, so the order
     * follows the layout. A matching view that is not an EditText throws ClassCastException.
     */
    static void rows(View v, List<EditText> out) {
        if (v.getId() == R.id.profileRowEditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void editFirstName() throws Exception {
        signIn();
        show("ProfileFragment");
        waitForScreen(AppProfileFragment.class);
        View screen = screen(AppProfileFragment.class).getView();
        List<EditText> rows = new ArrayList<>();
        waitFor("the profile", () -> {
            // Cleared on each poll so that a retry does not add the same fields twice.
            rows.clear();
            rows(screen, rows);
            return !rows.isEmpty() && "Thandi".equals(rows.get(0).getText().toString());
        });
        rows.get(0).setText("Thandeka");
        // Back from the photo picker, and after a rotation, the screen keeps what was typed.
        boolean[] loaded = {false};
        Object probe = new Object() {
            @com.squareup.otto.Subscribe public void onProfile(com.talvario.drivewell.model.types.Profile p) {
                // OR-ed in so that a later non-cached profile event cannot reset the flag.
                loaded[0] |= p.isCached();
            }
        };
        com.talvario.drivewell.model.bus.BusProvider.getInstance().register(probe);
        controller.pause().resume();
        waitFor("the cached profile", () -> loaded[0]);
        assertEquals("Thandeka", rows.get(0).getText().toString());
        loaded[0] = false;
        // The recreated activity replaces app, so the screen and view lookups that follow use the
        // new instance.
        app = controller.recreate().get();
        waitFor("the cached profile again", () -> loaded[0]);
        com.talvario.drivewell.model.bus.BusProvider.getInstance().unregister(probe);
        View restored = screen(AppProfileFragment.class).getView();
        rows.clear();
        rows(restored, rows);
        assertEquals("Thandeka", rows.get(0).getText().toString());
        restored.findViewById(R.id.saveProfileLayout).performClick();
        waitFor("the saved name", () -> "Thandeka".equals(serverUser(1).getAsJsonObject("profile").get("first_name").getAsString()));
    }
}
