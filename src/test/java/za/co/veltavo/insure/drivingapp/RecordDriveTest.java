package za.co.veltavo.insure.drivingapp;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.datamodel.MockTripManager;
import com.talvario.drivewell.service.controller.CmtLocationManager;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecordDriveTest extends AppTest {
    @Test
    public void recordAManualDrive() throws Exception {
        signIn();
        MockTripManager trips = startManualDrive();
        for (int i = 0; i < 5; i++) gpsFix(-26.1076 - i * 0.001, 28.0567);
        // The native sensor engine is not part of this build: the tick files it writes during a
        // drive are written here.
        java.io.File fil = app.getDir("fil", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now - 120000)).toPath(), "first ticks, ".getBytes());
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now - 60000)).toPath(), "then the next ones".getBytes());
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now)).toPath(), "ticks being written".getBytes());
        trips.stopDriveManually();
        waitFor("the drive to end", () -> !TelematicsManager.isInDrive());
        // The upload job retries with a back-off: time moves on until it runs again.
        for (int i = 0; i < 40 && !tripUploaded(); i++) passTime(1);
        assertTrue(tripUploaded());
        // The finished files go up bzip2-compressed, oldest first; the file being written stays.
        String all = "";
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("uploads")) {
            byte[] body = java.util.Base64.getDecoder().decode(e.getAsJsonObject().get("content").getAsString());
            if (body.length < 2 || body[0] != 'B' || body[1] != 'Z') continue;
            all += new String(new org.apache.tools.bzip2.CBZip2InputStream(
                    new java.io.ByteArrayInputStream(body, 2, body.length - 2)).readAllBytes());
        }
        assertEquals("first ticks, then the next ones", all);
        assertTrue(new java.io.File(fil, Long.toString(now)).exists());
        // Android stops the recording service in the middle of the next drive: the GPS is let go.
        startManualDrive();
        CmtLocationManager location = CmtLocationManager.getInstance(app);
        waitFor("the GPS", location::isGpsActive);
        services.values().removeIf(s -> s.get() instanceof CmtService && s.destroy() != null);
        waitFor("the GPS to stop", () -> !location.isGpsActive());
    }
}
