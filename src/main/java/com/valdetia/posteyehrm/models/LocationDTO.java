/*
 * Plain data object for sending one location point as JSON through Gson, where the SerializedName
 * annotations fix the keys as employeeId, insertAt, latitude and longitude even if the fields are
 * renamed. It holds the employee id, the time of insertion as a string whose format is set by
 * whoever constructs it, and the coordinates, with a getter and setter for each.
 */
package com.valdetia.posteyehrm.models;

import com.google.gson.annotations.SerializedName;

public class LocationDTO {

    @SerializedName("employeeId")
    private int employeeId;
    @SerializedName("insertAt")
    private String insertAt;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    public LocationDTO(int employeeId, String insertAt, double latitude, double longitude) {
        this.employeeId = employeeId;
        this.insertAt = insertAt;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getInsertAt() {
        return insertAt;
    }

    public void setInsertAt(String insertAt) {
        this.insertAt = insertAt;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
