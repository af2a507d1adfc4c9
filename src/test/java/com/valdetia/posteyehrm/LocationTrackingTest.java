/*
 * Drives LocationModule and LocationService through TestMainApplication's helpers. A MockWebServer
 * plays the upload endpoint, and stored rows are read back with rows(). Saves and uploads finish
 * on worker threads, so the tests poll with await or sleep before they assert. Robolectric's
 * paused main looper is advanced by hand to deliver fixes and to fire the five-minute upload
 * timer.
 */
package com.valdetia.posteyehrm;

import static com.valdetia.posteyehrm.TestMainApplication.checkServiceIsRunning;
import static com.valdetia.posteyehrm.TestMainApplication.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetia.posteyehrm.network.LocationNetworkHelper;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Each test has its own user ids, as Realm's store lasts as long as the process. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh server with an empty
     * request queue.
     */
    private final MockWebServer server = new MockWebServer();
    private TestMainApplication app;
    private LocationModule module;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server.start(8080); // BuildConfig.API_URL's port
        app = (TestMainApplication) RuntimeEnvironment.getApplication();
        module = app.module();
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The token is "tok" plus the user id, so for user 4 the expected header is "Bearer tok4".
     */
    private ServiceController<LocationService> startWithPermission(int user) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app.startTracking(module, user, "tok" + user);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s in all, then asserts once more so that a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Stores a row with lat 0 and lng 0 through the static currentUserId. The wait for exactly one
     * row means the user must have no rows beforehand.
     */
    private static void save(int user) throws InterruptedException {
        LocationService.currentUserId = user;
        DatabaseHelper.getInstance().saveLocation(new Location(LocationManager.GPS_PROVIDER));
        await(() -> rows(user).size() == 1);
    }

    /**
     * Advances the main looper's clock by five minutes, which fires the upload timer once.
     */
    private static void idleFiveMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @Test
    public void startTrackingGoesToForegroundAndAsksForFixesEvery10s() {
        assertEquals("LocationModule", module.getName());
        LocationService service = startWithPermission(1).get();

        // 721 is the foreground notification id that the service uses.
        assertEquals(721, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("CHANNEL_ID_DATAPOST", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("Chấm công", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chia sẻ lộ trình chấm công", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("intface://intface.com/checkinscreen", tap.getDataString());
        // Both GPS and network updates are requested, each at a 10000 ms interval.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            assertEquals(10000, locationManager.getLocationRequests(provider).get(0).getIntervalMillis());
        }
    }

    @Test
    public void checkServiceIsRunningFollowsAndroidsList() {
        app.listRunning(true);
        // The result is compared as Object because it comes back through a promise.
        assertEquals(true, checkServiceIsRunning(module));
        app.listRunning(false);
        assertEquals(false, checkServiceIsRunning(module));
    }

    @Test
    public void aFixIsStoredForItsUserOnly() throws Exception {
        startWithPermission(3);
        app.fix(21.0285, 105.8542);

        await(() -> rows(3).size() == 1);
        assertEquals(21.0285, rows(3).get(0).getLat(), 0);
        assertEquals(105.8542, rows(3).get(0).getLng(), 0);
        // The count covers instances opened on any thread, so 0 means every worker closed its
        // Realm.
        await(() -> Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()) == 0); // each worker closes its own
    }

    @Test
    public void storedFixesAreUploadedEvery5MinutesThenDeleted() throws Exception {
        // A row for user 40 is stored first, so that the upload for user 4 must send and delete
        // user 4's rows only.
        save(40);
        startWithPermission(4);
        app.fix(21.0285, 105.8542);
        await(() -> rows(4).size() == 1);
        long id = rows(4).get(0).getId();
        // An empty MockResponse answers 200, which lets the helper delete the rows.
        server.enqueue(new MockResponse());

        idleFiveMinutes();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/location/save-all", request.getPath());
        assertEquals("Bearer tok4", request.getHeader("Authorization"));
        JsonObject sent = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(4, sent.get("employeeId").getAsInt());
        // insertAt must parse back to the row id as epoch milliseconds.
        assertEquals(Instant.ofEpochMilli(id), Instant.parse(sent.get("insertAt").getAsString()));
        assertEquals(21.0285, sent.get("latitude").getAsDouble(), 0);
        assertEquals(105.8542, sent.get("longitude").getAsDouble(), 0);
        await(() -> rows(4).isEmpty());
        assertEquals(1, rows(40).size());

        // The second round shows that the timer keeps repeating after the first upload. save(4)
        // works here because user 4's rows were emptied.
        save(4);
        server.enqueue(new MockResponse());
        idleFiveMinutes();
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopTrackingUploadsThenStopsTheServiceAndItsUpdates() throws Exception {
        ServiceController<LocationService> service = startWithPermission(5);
        app.fix(21.0285, 105.8542);
        await(() -> rows(5).size() == 1);
        server.enqueue(new MockResponse());

        // The request still carries tok5, so the upload runs before the token is cleared or the
        // service stops.
        module.stopServiceLocation();
        assertEquals("Bearer tok5", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
        await(() -> rows(5).isEmpty());
        assertEquals(5, shadowOf(app).getNextStoppedService().getIntExtra("userId", 0));
        service.destroy(); // as Android does once the service is stopped
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        // After destroy, the timer must not fire again: one new row and five idle minutes still
        // leave the request count at 1. The 500 ms sleep gives any late upload time to arrive.
        save(5);
        idleFiveMinutes();
        Thread.sleep(500);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aFixIsStoredAfter30sAndOnlyWhen30mAway() throws Exception {
        startWithPermission(6);
        app.fix(8.0, 105.0);
        app.fix(8.001, 105.0); // 111 m away, but within 30 s of the last save
        Thread.sleep(30500);
        app.fix(8.0, 105.0); // the same fix, whose distance once came out NaN
        app.fix(8.0001, 105.0); // 11 m away
        app.fix(8.001, 105.0);

        await(() -> rows(6).size() == 2);
        // The extra wait catches a third row that arrives late.
        Thread.sleep(500);
        assertEquals(2, rows(6).size());
        // The latitudes are summed so that the test does not depend on the order of the rows.
        assertEquals(8.0 + 8.001, rows(6).get(0).getLat() + rows(6).get(1).getLat(), 1e-9);
    }

    @Test
    public void nothingIsStoredBeforeAUserStartsTheService() throws Exception {
        // -1 stands for no user; saveLocation stores nothing for it.
        LocationService.currentUserId = -1;
        DatabaseHelper.getInstance().saveLocation(new Location(LocationManager.GPS_PROVIDER));
        Thread.sleep(500);
        assertEquals(0, rows(-1).size());
    }

    @Test
    public void withoutLocationPermissionTheServiceAsksForNothing() {
        LocationService service = app.startTracking(module, 8, "tok8").get();
        assertEquals(721, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        // Duration.ZERO means nothing is scheduled on the main looper, so no upload timer was set.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void rowsStayWhenTheServerRefusesOrIsDownAndNothingIsSentForNoRows() throws Exception {
        // User 90 has no rows, so the helper must send nothing.
        LocationService.currentUserId = 90;
        LocationNetworkHelper.getInstance().callApiSaveAllLocation();
        Thread.sleep(500);
        assertEquals(0, server.getRequestCount());

        save(9);
        // After a 401 the row stays. After shutdown the connection fails and onFailure only logs,
        // so the row still stays.
        server.enqueue(new MockResponse().setResponseCode(401));
        LocationNetworkHelper.getInstance().callApiSaveAllLocation();
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        server.shutdown();
        LocationNetworkHelper.getInstance().callApiSaveAllLocation();
        Thread.sleep(1000);
        assertEquals(1, rows(9).size());
    }

    @Test
    public void aSecondStartStopsTheFirstService() {
        module.startServiceLocation(10, "a");
        // Consumes the first start intent so that the next read returns the second one.
        shadowOf(app).getNextStartedService();
        module.startServiceLocation(11, "b");
        // A second start first stops the service that is running for user 10.
        assertEquals(10, shadowOf(app).getNextStoppedService().getIntExtra("userId", 0));
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(11, second.getIntExtra("userId", 0));
        assertEquals("b", second.getStringExtra("token"));
    }
}
