/*
 * One parking fix's coordinates, time and accuracy, turned into an android Location whenever a
 * distance is needed.
 */
package io.predict.sdk.common;

import android.location.Location;

/**
 * A parking point, kept as plain fields so that it is saved and loaded as JSON.
 */
public class ParkingLocation {

    private double latitude;
    private double longitude;
    private long time;
    private float accuracy;

    public ParkingLocation(double latitude, double longitude, long time, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.accuracy = accuracy;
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

    /**
     * Time and accuracy have no setters, so after construction only the coordinates can change.
     */
    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Builds a new Location with provider "parking" on every call, so changes made to it never
     * reach this object.
     */
    public Location getLocation() {
        Location location = new Location("parking");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Distance in meters from Location.distanceTo, with both sides rebuilt as fresh Location
     * objects on each call.
     */
    public float distanceTo(ParkingLocation other) {
        return getLocation().distanceTo(other.getLocation());
    }

    @Override
    public String toString() {
        return "ParkingLocation{" + latitude + "," + longitude + ", time=" + time + ", accuracy=" + accuracy + '}';
    }
}
