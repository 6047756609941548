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
            rows.clear();
            rows(screen, rows);
            return !rows.isEmpty() && "Thandi".equals(rows.get(0).getText().toString());
        });
        rows.get(0).setText("Thandeka");
        screen.findViewById(R.id.saveProfileLayout).performClick();
        waitFor("the saved name", () -> "Thandeka".equals(serverUser(1).getAsJsonObject("profile").get("first_name").getAsString()));
    }
}
