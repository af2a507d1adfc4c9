/*
 * Runs one tracking session from the command line. It starts the service for the user and token
 * given as system properties, then delivers each "lat,lng" fix from the semicolon-separated list.
 * After that it prints the stored rows, advances the main looper five minutes so that the upload
 * timer fires, and prints what is left. Finally it stops tracking.
 */
package com.valdetia.posteyehrm;

import static com.valdetia.posteyehrm.TestMainApplication.checkServiceIsRunning;
import static com.valdetia.posteyehrm.TestMainApplication.rows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.valdetia.posteyehrm.models.LocationTrackingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The example: starts tracking as the app's JavaScript does, feeds fixes, uploads them to API_URL
 * and stops. Run it beside the server stand-in (README):
 * mvn -q test -Dtest=Example -Duser=7 -Dtoken=abc -Dfixes="21.0285,105.8542;21.0300,105.8600"
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        TestMainApplication app = (TestMainApplication) RuntimeEnvironment.getApplication();
        // Integer.parseInt throws when the user property is missing, and so does split when fixes
        // is missing.
        int user = Integer.parseInt(System.getProperty("user"));
        // The permission must be granted before the start; without it the service requests no
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationModule module = app.module();
        ServiceController<LocationService> service = app.startTracking(module, user, System.getProperty("token"));
        String[] fixes = System.getProperty("fixes").split(";");
        for (int i = 0; i < fixes.length; i++) {
            if (i > 0) {
                Thread.sleep(31000); // the 30 s window between saves runs on the wall clock
            }
            String[] latLng = fixes[i].split(",");
            app.fix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
        // checkServiceIsRunning reads Android's running-service list, which here holds only what
        // listRunning puts in it.
        app.listRunning(true);
        System.out.println("running: " + checkServiceIsRunning(module));
        Thread.sleep(1000); // fixes are saved on worker threads
        print("stored", user);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(2000); // the upload runs on worker threads
        print("left after upload", user);
        // Stopping uploads the remaining rows first, then asks Android to stop the service.
        module.stopServiceLocation();
        // When a stop was requested, the controller is destroyed and the list is cleared, as
        // Android would do, so the last line prints false.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            app.listRunning(false);
        }
        System.out.println("running after stop: " + checkServiceIsRunning(module));
    }

    private static void print(String what, int user) {
        System.out.println(what + ":");
        for (LocationTrackingModel row : rows(user)) {
            // The row id is the save time in epoch milliseconds, and the upload sends it as
            // insertAt.
            System.out.println("  " + row.getId() + " user " + row.getUserId() + ": " + row.getLat() + "," + row.getLng());
        }
    }
}
