package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talvario.drivewell.app.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.AppServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: starts the app server stand-in and launches the app from its launcher, as
 * Android does.
 */
public abstract class AppTest {
    protected AppServer server;
    protected ActivityController<DwApp> controller;
    protected DwApp app;
    /** The user has let the app use the location (tests of the permission screen clear it). */
    protected boolean grantLocation = true;
    /** The phone's Bluetooth is on and the user has let the app use it (tag users' tests). */
    protected boolean bluetooth = false;

    @Before
    public void startServer() throws Exception {
        server = AppServer.load(AppServer.DEFAULT_DATA).start();
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        if (!com.talvario.drivewell.app.TestDwApplication.UNCAUGHT.isEmpty()) {
            Throwable t = com.talvario.drivewell.app.TestDwApplication.UNCAUGHT.remove(0);
            com.talvario.drivewell.app.TestDwApplication.UNCAUGHT.clear();
            throw new AssertionError("uncaught exception in the app", t);
        }
    }

    /** The services started, by class name. */
    protected final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    private int startId;

    /** Starts the services and due jobs the app asked for, as Android does: one instance per service class. */
    protected void runStartedServices() throws Exception {
        org.robolectric.shadows.ShadowApplication sa = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = sa.getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> c = services.get(name);
            if (c == null) {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(name);
                c = Robolectric.buildService(type, intent).create();
                services.put(name, c);
            } else {
                c.withIntent(intent);
            }
            c.startCommand(0, ++startId);
        }
        runDueJobs();
    }

    private final java.util.Map<Integer, android.app.job.JobInfo> jobSeen = new java.util.HashMap<>();
    private final java.util.Map<Integer, Long> jobDue = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> jobAttempts = new java.util.HashMap<>();
    private final java.util.Map<android.app.job.JobService, android.app.job.JobInfo> jobsRunning = new java.util.HashMap<>();

    /**
     * JobScheduler's part, which Robolectric leaves out: runs each pending job once its latency (or
     * period) has passed and its network and charging constraints hold, and schedules a retry with
     * the job's back-off when the job asks for one.
     */
    private void runDueJobs() throws Exception {
        android.app.Application a = org.robolectric.RuntimeEnvironment.getApplication();
        android.app.job.JobScheduler js = (android.app.job.JobScheduler) a.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        long now = android.os.SystemClock.uptimeMillis();
        for (java.util.Iterator<java.util.Map.Entry<android.app.job.JobService, android.app.job.JobInfo>> it = jobsRunning.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<android.app.job.JobService, android.app.job.JobInfo> e = it.next();
            org.robolectric.shadows.ShadowJobService shadow = org.robolectric.shadow.api.Shadow.extract(e.getKey());
            if (!shadow.getIsJobFinished()) continue;
            it.remove();
            android.app.job.JobInfo info = e.getValue();
            int id = info.getId();
            if (!shadow.getIsRescheduleNeeded() || info.isPeriodic()) {
                jobAttempts.remove(id);
            } else if (js.getPendingJob(id) == null) {
                int attempt = jobAttempts.merge(id, 1, Integer::sum);
                long backoff = info.getBackoffPolicy() == android.app.job.JobInfo.BACKOFF_POLICY_LINEAR
                        ? info.getInitialBackoffMillis() * attempt : info.getInitialBackoffMillis() << (attempt - 1);
                js.schedule(info);
                jobSeen.put(id, info);
                jobDue.put(id, now + Math.min(backoff, 5 * 3600 * 1000L));
            }
        }
        boolean charging = ((android.os.BatteryManager) a.getSystemService(android.content.Context.BATTERY_SERVICE)).isCharging();
        android.net.NetworkInfo net = ((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean online = net != null && net.isConnected();
        boolean unmetered = online && net.getType() == android.net.ConnectivityManager.TYPE_WIFI;
        for (android.app.job.JobInfo info : js.getAllPendingJobs()) {
            int id = info.getId();
            if (jobSeen.get(id) != info) {
                jobSeen.put(id, info);
                jobDue.put(id, now + (info.isPeriodic() ? info.getIntervalMillis() - info.getFlexMillis() : info.getMinLatencyMillis()));
            }
            if (now < jobDue.get(id) || (info.isRequireCharging() && !charging)
                    || (info.getNetworkType() == android.app.job.JobInfo.NETWORK_TYPE_ANY && !online)
                    || (info.getNetworkType() == android.app.job.JobInfo.NETWORK_TYPE_UNMETERED && !unmetered)) continue;
            if (info.isPeriodic()) {
                jobDue.put(id, now + info.getIntervalMillis());
            } else {
                js.cancel(id);
                jobSeen.remove(id);
            }
            @SuppressWarnings("unchecked")
            Class<? extends android.app.job.JobService> type = (Class<? extends android.app.job.JobService>) Class.forName(info.getService().getClassName());
            android.app.job.JobService service = Robolectric.buildService(type).create().get();
            android.app.job.JobParameters params = new android.app.job.JobParameters(null, null, id, info.getExtras(),
                    null, null, 0, false, false, false, null, null, null);
            if (service.onStartJob(params)) jobsRunning.put(service, info);
        }
    }

    /** Runs the main looper until the condition holds (network calls finish on other threads). */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * Waits as {@link #waitFor} does while the phone's clock runs on, a fifth of a second a step;
     * a tag, if given, advertises at each step.
     */
    protected void waitForTag(String what, standin.TagDevice tag, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (tag != null) tag.advertise(-50);
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Launches the splash screen and follows it to the main activity it opens. */
    protected DwApp launch() throws Exception {
        if (grantLocation) {
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (bluetooth) {
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
            Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the main activity", () -> (next[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(DwApp.class, next[0]).setup();
        app = controller.get();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** A view of the screen shown (or of the activity, for its toolbar and dialogs' owners). */
    protected android.view.View view(int id) {
        Fragment f = current();
        android.view.View v = f != null && f.getView() != null ? f.getView().findViewById(id) : null;
        if (v == null) v = app.findViewById(id);
        assertNotNull("no view " + app.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected void click(int id) {
        assertTrue(view(id).isEnabled());
        assertTrue(view(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    protected void type(int id, String text) {
        ((android.widget.TextView) view(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    protected String text(int id) {
        return ((android.widget.TextView) view(id)).getText().toString();
    }

    /** What the server has sent (mail and texts). */
    protected com.google.gson.JsonArray outbox() {
        com.google.gson.JsonArray a = server.data.getAsJsonArray("outbox");
        return a != null ? a : new com.google.gson.JsonArray();
    }

    /** The last PIN the server sent to this address. */
    protected String pinSentTo(String email) {
        String pin = null;
        for (com.google.gson.JsonElement e : outbox()) {
            com.google.gson.JsonObject m = e.getAsJsonObject();
            if ("pin".equals(m.get("subject").getAsString()) && email.equals(m.get("to").getAsString())) {
                pin = m.get("text").getAsString();
            }
        }
        return pin;
    }

    /** Signs the demo user in as a user does (ID number, then the PIN the server sent). */
    protected DwApp signIn() throws Exception {
        launch();
        // Tests of one class share a process: a user signed in by an earlier test stays so.
        waitFor("the first screen", () -> screen(com.talvario.drivewell.app.WelcomeFragment.class) != null
                || screen(com.talvario.drivewell.app.TabFragment.class) != null);
        if (screen(com.talvario.drivewell.app.TabFragment.class) != null) return app;
        click(R.id.login);
        waitForScreen(LoginRequestPinFragment.class);
        type(R.id.loginIdNumberEditText, "8001015009087");
        click(R.id.loginRequestPinLayout);
        waitForScreen(LoginAuthPinFragment.class);
        type(R.id.loginPinEditText, pinSentTo("thandi@example.com"));
        click(R.id.loginAuthPinLayout);
        waitFor("the signed-in screen", () -> app.getModel().isAuthenticated() && !(current() instanceof LoginAuthPinFragment));
        return app;
    }

    /** Signs in and opens the trip list with the demo user's three trips. */
    protected android.widget.ListView tripList() throws Exception {
        signIn();
        show(com.talvario.drivewell.app.TripListFragment.TAG);
        waitForScreen(com.talvario.drivewell.app.TripListFragment.class);
        android.widget.ListView list = (android.widget.ListView) view(R.id.tripList);
        waitFor("three trips", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Lays a list out on a phone-sized screen, so that its rows exist. */
    protected static android.widget.ListView laidOut(android.widget.ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /**
     * Starts a manual drive. The recording service starts its worker thread in the background: the
     * start request is repeated until that thread is listening.
     */
    protected com.talvario.drivewell.datamodel.MockTripManager startManualDrive() throws Exception {
        com.talvario.drivewell.datamodel.MockTripManager trips = com.talvario.drivewell.datamodel.MockTripManager.get(app);
        waitFor("the recording service", com.talvario.drivewell.api.CmtService::isRunning);
        for (int i = 0; i < 20 && !com.talvario.drivewell.service.TelematicsManager.isInDrive(); i++) {
            trips.startDriveManually("test");
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        waitFor("the drive to start", com.talvario.drivewell.service.TelematicsManager::isInDrive);
        return trips;
    }

    /** Moves the clock on in steps of five minutes, letting due jobs run. */
    protected void passTime(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MINUTES);
            runStartedServices();
            Thread.sleep(250);
        }
    }

    /** The server has received a trip's data through its upload proxy. */
    protected boolean tripUploaded() {
        return server.data.has("uploads") && server.data.getAsJsonArray("uploads").toString().contains("/proxy/upload");
    }

    /** One second later, the phone's GPS reports a position. */
    protected void gpsFix(double latitude, double longitude) {
        gpsFix(latitude, longitude, org.robolectric.shadows.ShadowSystem.currentTimeMillis());
    }

    protected void gpsFix(double latitude, double longitude, long time) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(12f);
        fix.setAccuracy(5f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Makes the demo user a member of Lerato's family, signs in and opens the family screen with
     * its two members.
     */
    protected android.support.v7.widget.RecyclerView familyMembers() throws Exception {
        server.data.getAsJsonArray("usergroups").add(com.google.gson.JsonParser.parseString("{\"id\":2,\"user_id\":1,\"group_id\":1,"
                + "\"membership_status\":\"MEMBER\",\"created_date\":\"2026-12-15T10:00:00Z\",\"last_modified_date\":\"2026-12-15T10:00:00Z\"}"));
        signIn();
        show("FamilyManagementFragment");
        return shownMembers();
    }

    /** Waits for the family screen's two members. */
    protected android.support.v7.widget.RecyclerView shownMembers() throws Exception {
        waitForScreen(com.talvario.drivewell.app.FamilyManagementFragment.class);
        android.support.v7.widget.RecyclerView members = (android.support.v7.widget.RecyclerView) view(R.id.vgv_family_members);
        waitFor("the two members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        return members;
    }

    /** A finger taps the view. */
    protected static void tap(android.view.View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    protected void show(String tag) throws Exception {
        app.showFragment(tag);
        ShadowLooper.idleMainLooper();
    }

    /** The first alert of this call that the server has received, as JSON, or null. */
    protected String alert(String call) {
        if (!server.data.has("alerts")) return null;
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("alerts")) {
            if (e.getAsJsonObject().get("call").getAsString().equals(call)) return e.toString();
        }
        return null;
    }

    /** The tag of the server's data file at this index, of the data file's tag company. */
    protected standin.TagDevice tag(int index, boolean activated, int trips) {
        com.google.gson.JsonObject t = server.data.getAsJsonArray("tags").get(index).getAsJsonObject();
        return new standin.TagDevice(t.get("tag_mac_address").getAsString(), t.get("device_key").getAsString(), activated,
                server.data.getAsJsonObject("sdk_config").get("tag_company_id").getAsInt(), trips);
    }

    protected com.google.gson.JsonObject serverUser(long id) {
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("user_id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    protected Fragment current() {
        return app.getSupportFragmentManager().findFragmentById(com.talvario.drivewell.R.id.container);
    }

    /** The screen shown: the container's fragment, or the tab it shows. */
    protected Fragment screen(Class<?> type) {
        Fragment f = current();
        if (type.isInstance(f)) return f;
        if (f != null && f.isAdded()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child) && child.isResumed() && child.getUserVisibleHint()) return child;
            }
        }
        return null;
    }

    protected void waitForScreen(Class<?> type) throws Exception {
        try {
            waitFor(type.getSimpleName(), () -> screen(type) != null && screen(type).getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", showing " + current());
        }
    }
}
