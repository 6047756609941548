package za.co.veltavo.insure.drivingapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Android (Robolectric here) starts the app from its launcher while
 * the app server stand-in runs, and this prints the screen the app opens and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample extends AppTest {
    @Test
    public void start() throws Exception {
        launch();
        waitFor("the first screen", () -> current() != null && current().getView() != null);
        System.out.println("Screen: " + current().getClass().getSimpleName());
        print(current().getView());
    }

    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
