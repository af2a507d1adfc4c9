/*
 * Stores, reads and deletes location points in the default Realm, each on a new background thread,
 * so callers return at once. saveLocation and deleteAllLocationUser take the user id from the
 * static LocationService.currentUserId as it stands when the worker runs, so the service must set
 * it first. getListLocationUser takes the id as an argument and hands the results to the callback
 * from the worker thread.
 */
package com.valdetia.posteyehrm;

import android.location.Location;

import com.valdetia.posteyehrm.models.LocationTrackingModel;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class DatabaseHelper {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static DatabaseHelper instance = null;

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    /**
     * Returns at once and the insert happens later, so a null location, or a user id still at -1
     * when the worker runs, stores nothing.
     */
    public void saveLocation(final Location location) {
        Thread thread = new Thread(() -> {
            // Realm instances are bound to the thread that opened them, so each worker opens its
            // own, and closes it when done.
            Realm realm = Realm.getDefaultInstance();

            realm.executeTransaction(r -> {
                if (location != null) {
                    // No tracked user yet, nothing to store
                    if (LocationService.currentUserId == -1) {
                        return;
                    }
                    // The row's primary key comes from this constructor, which uses the current
                    // time in milliseconds.
                    LocationTrackingModel model = new LocationTrackingModel(location.getLatitude(), location.getLongitude(), LocationService.currentUserId);
                    r.insert(model);
                }
            });
            realm.close();
        });
        thread.start();
    }

    public void getListLocationUser(final int id, final CallBackRead callBackRead) {
        Thread thread = new Thread(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> {
                    RealmResults<LocationTrackingModel> listLocation = r.where(LocationTrackingModel.class).equalTo("userId", id).findAll();
                    ArrayList<LocationTrackingModel> result = new ArrayList<>(listLocation);
                    // The callback runs on the worker thread, inside the write transaction, and
                    // not on the UI thread.
                    callBackRead.onSuccess(result);
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.start();
    }

    public void deleteAllLocationUser() {
        Thread thread = new Thread(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> {
                    // Deletes only the rows of the user id current when the worker runs, not when
                    // the method was called.
                    RealmResults<LocationTrackingModel> listLocation = r.where(LocationTrackingModel.class).equalTo("userId", LocationService.currentUserId).findAll();
                    listLocation.deleteAllFromRealm();
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.start();
    }
}
