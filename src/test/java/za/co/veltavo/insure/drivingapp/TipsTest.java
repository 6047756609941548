package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.TipsViewPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipsTest extends AppTest {
    @Test
    public void showTipsViewPager() throws Exception {
        signIn();
        show("TipsViewPagerFragment");
        waitForScreen(TipsViewPagerFragment.class);
        android.support.v4.view.ViewPager list = (android.support.v4.view.ViewPager) view(R.id.pager);
        waitFor("the tips", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }
}
