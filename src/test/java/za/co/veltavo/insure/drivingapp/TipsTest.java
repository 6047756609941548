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
        waitFor("the tips", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // On a phone's screen the first tip's text has room under the page indicator.
        View screen = app.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        android.widget.TextView tip = (android.widget.TextView) list.getChildAt(0).findViewById(R.id.tipText);
        assertEquals("Leave a three second gap to the car ahead.", tip.getText().toString());
        assertTrue(tip.getHeight() > 0);
    }
}
