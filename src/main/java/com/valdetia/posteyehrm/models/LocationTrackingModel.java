/*
 * Realm row for one saved location point: latitude, longitude and the id of the tracked user,
 * under a long primary key. DatabaseHelper creates rows with the three-argument constructor and
 * queries them by the field name userId, so renaming that field breaks those queries.
 */
package com.valdetia.posteyehrm.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class LocationTrackingModel extends RealmObject {
    @PrimaryKey
    private long id;
    private double lat;
    private double lng;
    private int userId;

    public LocationTrackingModel(long id, double lat, double lng, int userId) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.userId = userId;
    }

    /**
     * Realm needs a no-argument constructor to create managed instances.
     */
    public LocationTrackingModel() {

    }

    public LocationTrackingModel(double lat, double lng, int userId) {
        // The key is the creation time in milliseconds, so two points get different keys only if
        // they are created in different milliseconds.
        this.id = new Date().getTime();
        this.lat = lat;
        this.lng = lng;
        this.userId = userId;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLat() {
        return this.lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return this.lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
