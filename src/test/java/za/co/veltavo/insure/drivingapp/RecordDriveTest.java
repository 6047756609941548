package za.co.veltavo.insure.drivingapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.talvario.drivewell.datamodel.MockTripManager;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecordDriveTest extends AppTest {
    @Test
    public void recordAManualDrive() throws Exception {
        signIn();
        MockTripManager trips = MockTripManager.get(app);
        // The recording service starts its worker thread in the background: the start request is
        // repeated until that thread is listening.
        for (int i = 0; i < 20 && !TelematicsManager.isInDrive(); i++) {
            trips.startDriveManually("test");
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        waitFor("the drive to start", TelematicsManager::isInDrive);
        ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-26.1076 - i * 0.001);
            fix.setLongitude(28.0567);
            fix.setSpeed(12f);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
        }
        trips.stopDriveManually();
        waitFor("the drive to end", () -> !TelematicsManager.isInDrive());
        // The native sensor engine is not part of this build: its tick files are written here.
        java.io.File fil = app.getDir("fil", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now - 60000)).toPath(), "ticks of the drive".getBytes());
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now)).toPath(), "ticks being written".getBytes());
        // The upload job retries with a back-off: time moves on until it runs again.
        for (int i = 0; i < 60 && !uploaded(); i++) {
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
            runStartedServices();
            Thread.sleep(100);
        }
        assertTrue(uploaded());
    }

    private boolean uploaded() {
        return server.data.has("uploads") && server.data.getAsJsonArray("uploads").toString().contains("/proxy/upload");
    }
}
