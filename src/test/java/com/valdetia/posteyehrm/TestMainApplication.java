/*
 * Gives the tests a React context without a JavaScript engine. onCreate builds a real
 * ReactApplicationContext and a mocked ReactInstanceManager that returns it, then wraps
 * MainApplication's host in a spy so that only getReactInstanceManager changes. The static helpers
 * act as the JavaScript side and read the database. The instance helpers act as Android: they
 * start the service from the intent the module sent, deliver fixes and set the running-service
 * list. onCreate must run before module() so that reactContext exists.
 */
package com.valdetia.posteyehrm;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.valdetia.posteyehrm.models.LocationTrackingModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for React Native, whose JavaScript engine can't load on a JVM: Robolectric runs this
 * subclass of the manifest's MainApplication; its ReactNativeHost hands out a mocked
 * ReactInstanceManager with a real React context. Its helpers play the JavaScript's and Android's
 * parts.
 */
public class TestMainApplication extends MainApplication {
    private ReactNativeHost host;
    private ReactApplicationContext reactContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built after super.onCreate, once the application is set up.
        reactContext = new ReactApplicationContext(this);
        ReactInstanceManager manager = mock(ReactInstanceManager.class);
        when(manager.getCurrentReactContext()).thenReturn(reactContext);
        // A spy keeps the real host's other answers. doReturn stubs the method without calling the
        // real getReactInstanceManager.
        host = spy(super.getReactNativeHost());
        doReturn(manager).when(host).getReactInstanceManager();
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    /** LocationModule as the app's ReactPackage hands it to React Native. */
    public LocationModule module() {
        // Each call returns a new module; the tests call it once per test.
        return (LocationModule) new LocationPackage().createNativeModules(reactContext).get(0);
    }

    /** Calls startServiceLocation, then starts the service from the intent that the module sent. */
    public ServiceController<LocationService> startTracking(LocationModule module, int user, String token) {
        module.startServiceLocation(user, token);
        // Reads and consumes the next started intent, so startServiceLocation must have started
        // one. The service is created, then given start id 1.
        return Robolectric.buildService(LocationService.class, shadowOf(this).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Delivers a fix as the location manager does, 10 s after the last one. */
    public void fix(double lat, double lng) {
        // Idling 10 s first makes each fix arrive at the requested interval, and the fix's
        // elapsed-realtime stamp takes the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the listener callbacks that the simulated fix posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether Android lists LocationService as running. */
    public void listRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(this, LocationService.class);
        shadowOf(getSystemService(ActivityManager.class)).setServices(running ? List.of(info) : Collections.emptyList());
    }

    /**
     * The answer is read right after the call, so this returns null unless the module resolves
     * before it returns.
     */
    public static Object checkServiceIsRunning(LocationModule module) {
        Object[] answer = new Object[1];
        module.checkServiceIsRunning(new PromiseImpl(args -> answer[0] = args[0], null));
        return answer[0];
    }

    /** The user's stored rows, read through DatabaseHelper. */
    public static List<LocationTrackingModel> rows(int user) {
        // The callback may run on another thread. join waits at most 5 s, then throws with a
        // TimeoutException as the cause.
        CompletableFuture<ArrayList<LocationTrackingModel>> rows = new CompletableFuture<>();
        DatabaseHelper.getInstance().getListLocationUser(user, rows::complete);
        return rows.orTimeout(5, TimeUnit.SECONDS).join();
    }
}
