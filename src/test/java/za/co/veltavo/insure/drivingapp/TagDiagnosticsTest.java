/*
 * Marks the server user as a tag user and signs in with no simulated tag. It waits for the
 * idle-phone job to be scheduled, then expects the tag diagnostics screen to show its empty-list
 * layout.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.job.JobScheduler;
import android.content.Context;

import com.talvario.drivewell.app.TagDiagnosticsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagDiagnosticsTest extends AppTest {
    @Test
    public void tagUserHasSeenNoTagYet() throws Exception {
        serverUser(1).getAsJsonObject("profile").addProperty("tag_user", true);
        signIn();
        // A tag user's app waits for the phone to be idle before it resets its tag scans.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by the hashCode of the string "PhoneIsIdleJobService", so the app
        // must schedule it under that same id.
        waitFor("the idle-phone job", () -> jobs.getPendingJob("PhoneIsIdleJobService".hashCode()) != null);
        show(TagDiagnosticsFragment.TAG);
        waitForScreen(TagDiagnosticsFragment.class);
        waitFor("the empty list", () -> view(R.id.tagListNoTagsFoundLayout).isShown());
    }
}
