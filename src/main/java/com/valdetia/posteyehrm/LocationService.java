/*
 * Foreground service that listens to network and GPS fixes, keeps only some of them, and queues
 * them in Realm through DatabaseHelper, while a Handler loop asks LocationNetworkHelper to upload
 * the stored points every five minutes. onStartCommand must run first: it copies the user id and
 * token into static fields read elsewhere, shows the ongoing notification, checks permission,
 * subscribes to updates and starts the loop. handleLocationSave keeps a fix only if more than 30
 * seconds have passed since the last save and, after the first save, the fix is not under 30
 * metres from the last saved point. onDestroy ends the loop and unsubscribes.
 */
package com.valdetia.posteyehrm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.valdetia.posteyehrm.network.LocationNetworkHelper;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.ReactContext;

import java.util.Date;

public class LocationService extends HeadlessJsTaskService implements LocationListener {

    /**
     * Minimum gap between saved points, in ms (30 s); a third of it, 10 s, is the interval
     * requested from each provider.
     */
    private static final long TIMEUPDATE = 30000l;
    /**
     * Delay between upload runs, in ms (5 minutes).
     */
    private static final long TIMELOOP = 300000l;

    private static final String CHANNEL_ID = "CHANNEL_ID_DATAPOST";
    /**
     * Time in ms of the last saved point; the starting value 0 lets the first fix pass the time
     * test.
     */
    private long lastTime = 0;
    /**
     * Set by start and cleared by stop; the runnable checks it before scheduling itself again.
     */
    private boolean started = false;
    /**
     * Bound to the looper of the thread that creates the service, so uploads are triggered on that
     * thread.
     */
    private Handler handler = new Handler();
    // Periodically uploads stored locations while the service is running
    private Runnable runnable = () -> {
        this.locationNetworkHelper.callApiSaveAllLocation();
        if(started) {
            start();
        }
    };


    private DatabaseHelper databaseHelper;
    /**
     * DatabaseHelper tags and deletes rows by this id; -1 means no user, and saveLocation then
     * stores nothing.
     */
    public static int currentUserId = -1;
    public static String token = "";

    /**
     * Most recent fix from either provider.
     */
    private Location lastLocation;
    /**
     * Last fix passed to saveLocation; it is the reference point for the 30 metre check.
     */
    private Location lastLocationSave;
    private LocationNetworkHelper locationNetworkHelper;

    public void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    public void start() {
        started = true;
        // The runnable posts itself again after each run, so a single call keeps uploads repeating
        // until stop(); a pending run is dropped first, so a second start command keeps one chain.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, TIMELOOP);
    }

    public LocationService() {
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        createNotificationChannel();
        // A null intent ends here with START_NOT_STICKY, before the service goes to the foreground
        // or subscribes.
        if (i == null)
            return START_NOT_STICKY;
        Bundle data = i.getExtras();
        // A start intent without extras throws instead of tracking with an unknown user.
        if (data == null) {
            throw new IllegalArgumentException("Extras cannot be null");
        }
        // getInt gives 0 if the key is absent.
        currentUserId = data.getInt("userId");
        token = data.getString("token");
        databaseHelper = DatabaseHelper.getInstance();
        locationNetworkHelper = LocationNetworkHelper.getInstance();
        final Notification notification = buildNotification(getReactNativeHost().getReactInstanceManager().getCurrentReactContext());
        // Puts the service in the foreground with notification id 721 before any location work
        // starts.
        startForeground(721, notification);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Returns without subscribing or starting uploads only when neither fine nor coarse
        // permission is granted; the notification stays shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return START_NOT_STICKY;
        }
        // Both providers report to this listener at most every 10 s and after at least 1 m of
        // movement; handleLocationSave drops most of these fixes.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIMEUPDATE / 3, 1f, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIMEUPDATE / 3, 1f, this);
        start();
        return START_NOT_STICKY;
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines: the central angle in
     * degrees times 60 gives nautical miles, times 1.1515 gives statute miles, and times 1.609344
     * and 1000 gives metres. Example: points 0.001° of latitude apart give 0.06 × 1.1515 ×
     * 1.609344 × 1000 ≈ 111 m.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));

        // For identical points, rounding can push the cosine just above 1; keep it within 1 so
        // acos does not return NaN.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);

        dist = dist * 60 * 1.1515;
        // convert to meters
        dist = (dist * 1.609344) * 1000;
        return dist;
    }

    public Notification buildNotification(ReactContext context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("intface://intface.com/checkinscreen"));
        // Tapping the notification opens a view intent for the app's check-in deep link;
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Chấm công")
                .setContentText("Chia sẻ lộ trình chấm công")
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel(false).setOngoing(true)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the ongoing notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Chia sẻ lộ trình chấm công", importance);
            channel.setDescription("Chia sẻ lộ trình chấm công");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists has no further effect, so this can run on
            // every start command.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Set in onStartCommand; onDestroy uses it to unsubscribe.
     */
    public LocationManager locationManager;

    @Override
    public void onDestroy() {
        // Ends the upload loop before unsubscribing, so no further upload is scheduled after the
        // service stops.
        stop();
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void handleLocationSave() {
        final Date now = new Date();
        // Example: with lastTime at 0 the first fix always passes, while a fix 20 s after a save
        // fails and is dropped rather than delayed.
        if (now.getTime() - TIMEUPDATE > lastTime) {
            if (lastLocationSave != null) {
                double distance = distance(lastLocationSave.getLatitude(), lastLocationSave.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude());
                // The negated test also accepts NaN, so a distance that cannot be computed still
                // leads to a save.
                if (!(distance < 30)) {
                    databaseHelper.saveLocation(lastLocation);
                    lastTime = now.getTime();
                    lastLocationSave = lastLocation;
                }
            } else {
                // The first fix since the service started has no reference point, so it is saved
                // as soon as the time test passes.
                databaseHelper.saveLocation(lastLocation);
                lastTime = now.getTime();
                lastLocationSave = lastLocation;
            }
        }
    }

    @Override
    public void onLocationChanged(final Location loc) {
        // Each fix replaces the previous one; only handleLocationSave decides whether it is
        // stored.
        lastLocation = loc;
        handleLocationSave();

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider changes are only logged here; no stored data is touched.
        Log.e("LocationService", "GPS is disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("LocationService", "GPS is disabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Second listener with the same save path; unlike the service's own callbacks, losing a
     * provider here also deletes the current user's stored points.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location loc) {
            lastLocation = loc;
            handleLocationSave();

        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("LocationService", "GPS is disabled");
            databaseHelper.deleteAllLocationUser();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("LocationService", "GPS is disabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
