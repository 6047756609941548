package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.TagDiagnosticsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagDiagnosticsTest extends AppTest {
    @Test
    public void noTagSeenYet() throws Exception {
        signIn();
        show(TagDiagnosticsFragment.TAG);
        waitForScreen(TagDiagnosticsFragment.class);
        waitFor("the empty list", () -> view(R.id.tagListNoTagsFoundLayout).isShown());
    }
}
