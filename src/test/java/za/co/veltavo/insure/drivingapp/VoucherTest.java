package za.co.veltavo.insure.drivingapp;

import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest extends AppTest {
    @Test
    public void chooseVoucherForReward() throws Exception {
        signIn();
        show("RewardsFragment");
        waitForScreen(RewardsFragment.class);
        ListView rewards = (ListView) view(R.id.reward_list);
        // Exactly one reward must load before its row is tapped.
        waitFor("the reward", () -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 1);
        laidOut(rewards).getChildAt(0).performClick();
        waitForScreen(VoucherSelectionFragment.class);
        ListView vouchers = (ListView) view(R.id.voucher_list);
        waitFor("the vouchers", () -> vouchers.getAdapter() != null && vouchers.getAdapter().getCount() == 2);
        laidOut(vouchers).getChildAt(0).performClick();
        // The confirmation alert must be accepted, or no voucher is issued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is the first current entry of the first reward in the server's data; it is polled
        // until it gains voucherDetails.
        JsonObject reward = serverUser(1).getAsJsonArray("di_rewards").get(0).getAsJsonObject()
                .getAsJsonArray("current").get(0).getAsJsonObject();
        waitFor("the issued voucher", () -> reward.has("voucherDetails"));
        // The issued voucher's code must be 11, which the test expects the first voucher in the
        // list to carry.
        assertEquals(11, reward.getAsJsonObject("voucherDetails").get("voucherCd").getAsInt());
        // After confirming, the app returns to the rewards screen.
        waitForScreen(RewardsFragment.class);
    }
}
