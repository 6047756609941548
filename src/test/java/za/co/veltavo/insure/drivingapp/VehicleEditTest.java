package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.app.LinkTagScanFragment;
import com.talvario.drivewell.app.VehicleDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VehicleEditTest extends AppTest {
    @Test
    public void changeRegistration() throws Exception {
        signIn();
        show("VehiclesFragment");
        waitForScreen(DashboardVehiclesFragment.class);
        ListView list = (ListView) view(R.id.vehiclesList);
        // The list loads asynchronously; exactly one vehicle is expected before its row is used.
        waitFor("the vehicle", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // laidOut gives the list child views, so row 0's edit button exists to be clicked.
        laidOut(list).getChildAt(0).findViewById(R.id.editButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tagLinkDialogEditText)).setText("CA 999-111");
        // Only the server's copy is checked below, so the positive button must carry out the save.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new registration", () -> "CA 999-111".equals(serverUser(1).getAsJsonArray("vehicles")
                .get(0).getAsJsonObject().get("registration").getAsString()));

        // The vehicle's detail, with its registration, and its button to the tag scan.
        list.getChildAt(0).performClick();
        waitForScreen(VehicleDetailFragment.class);
        android.view.View registration = view(R.id.registration);
        // The registration row is an included layout with its own title and body views, so they
        // are looked up inside it.
        assertEquals(app.getString(R.string.vehicle_detail_registration), ((TextView) registration.findViewById(R.id.title)).getText().toString());
        assertEquals("CA 999-111", ((TextView) registration.findViewById(R.id.body)).getText().toString());
        assertEquals(app.getString(R.string.tagLinkVehicleLinkButton), text(R.id.button));
        // The same button whose label was just checked is clicked, leading to the tag scan.
        click(R.id.button);
        waitForScreen(LinkTagScanFragment.class);
    }
}
