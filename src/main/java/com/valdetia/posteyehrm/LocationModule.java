/*
 * React Native bridge module, exposed to JavaScript as LocationModule, that starts, stops and
 * queries the LocationService tracker. Starting passes the user id and token as intent extras,
 * which the service copies into its static fields. Stopping first asks LocationNetworkHelper to
 * upload the stored points and then stops the service. The constructor initialises Realm so that
 * the service and DatabaseHelper can open default instances.
 */
package com.valdetia.posteyehrm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.valdetia.posteyehrm.network.LocationNetworkHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.realm.Realm;

public class LocationModule extends ReactContextBaseJavaModule {
    private int userId = -1;
    private String token = "";
    /**
     * Intent from the last start, reused to stop the same service.
     */
    private Intent currentServiceIntent;
    private ReactContext reactContext;

    public LocationModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        Realm.init(reactContext);
    }

    @ReactMethod
    public void checkServiceIsRunning(Promise promise) {
        ActivityManager manager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Resolves true at the first running service whose class name matches LocationService, and
        // false if none matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                promise.resolve(true);
                return;
            }
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void startServiceLocation(int userId, String token) {
        // Stopping any earlier run first means the new user id and token reach the service through
        // a fresh onStartCommand.
        if (currentServiceIntent != null) {
            reactContext.stopService(currentServiceIntent);
        }
        currentServiceIntent = new Intent(reactContext, LocationService.class);
        currentServiceIntent.putExtra("userId", userId);
        currentServiceIntent.putExtra("token", token);
        reactContext.startService(currentServiceIntent);
    }

    @ReactMethod
    public void stopServiceLocation() {
        // The upload is requested before stopping because the service's own periodic upload loop
        // ends in onDestroy.
        LocationNetworkHelper.getInstance().callApiSaveAllLocation();
        // A module recreated after a JavaScript reload has no intent yet.
        if (currentServiceIntent == null) {
            currentServiceIntent = new Intent(reactContext, LocationService.class);
        }
        reactContext.stopService(currentServiceIntent);
    }

    @Override
    public String getName() {
        return "LocationModule";
    }
}
