/*
 * Opens the tips pager and checks that the first tip's text gets a non-zero height when the window
 * is laid out at 1080 by 1920.
 */
package za.co.veltavo.insure.drivingapp;

import android.view.View;

import com.talvario.drivewell.app.TipsViewPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TipsTest extends AppTest {
    @Test
    public void showTipsViewPager() throws Exception {
        signIn();
        show("TipsViewPagerFragment");
        waitForScreen(TipsViewPagerFragment.class);
        android.support.v4.view.ViewPager list = (android.support.v4.view.ViewPager) view(R.id.pager);
        // On a phone's screen the first tip's text has room under the page indicator.
        View screen = app.getWindow().getDecorView();
        android.widget.TextView[] tip = new android.widget.TextView[1];
        waitFor("the first tip", () -> {
            // Each poll measures and lays out the whole window at a fixed phone size so heights
            // are real numbers rather than zero.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            // An array slot carries the view out because a lambda can only change effectively
            // final locals through a container.
            tip[0] = list.getChildCount() > 0 ? (android.widget.TextView) list.getChildAt(0).findViewById(R.id.tipText) : null;
            return tip[0] != null && "Leave a three second gap to the car ahead.".equals(tip[0].getText().toString());
        });
        assertTrue(tip[0].getHeight() > 0);
    }
}
