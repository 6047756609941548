/*
 * Checks the policy dashboard's status and card number after sign-in. The test then opens the
 * detail screen and waits for its vehicle safety score.
 */
package za.co.veltavo.insure.drivingapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VitalityDashboardTest extends AppTest {
    @Test
    public void showPolicyDashboard() throws Exception {
        signIn();
        show("VitalityDashboardFragment");
        waitForScreen(VitalityDashboardFragment.class);
        waitFor("the policy status", () -> "GOLD".equals(text(R.id.vitalityStatusTextView))
                && "4000 1234 5678 9010".equals(text(R.id.vitalityCardNumber)));
        // The detail screen is reached by clicking the dqLayout2 view, so the test relies on that
        // id staying on this path.
        click(R.id.dqLayout2);
        waitForScreen(VitalityDetailFragment.class);
        waitFor("the vehicle safety score", () -> "150".equals(text(R.id.vitalityMainScore)));
    }
}
