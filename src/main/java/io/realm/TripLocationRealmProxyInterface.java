/*
 * Getter and setter pairs for each stored field of a trip location: time, coordinates, accuracy,
 * altitude, bearing, speed, an int id and the trip segment id. The boxed types can hold null,
 * while altitude and id are primitives and cannot.
 */
package io.realm;

public interface TripLocationRealmProxyInterface {
    public Long realmGet$locTime();
    public void realmSet$locTime(Long value);
    public Double realmGet$locLatitude();
    public void realmSet$locLatitude(Double value);
    public Double realmGet$locLongitude();
    public void realmSet$locLongitude(Double value);
    public Float realmGet$locAccuracy();
    public void realmSet$locAccuracy(Float value);
    public double realmGet$locAltitude();
    public void realmSet$locAltitude(double value);
    public Float realmGet$locBearing();
    public void realmSet$locBearing(Float value);
    public Float realmGet$locSpeed();
    public void realmSet$locSpeed(Float value);
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$tripSegmentId();
    public void realmSet$tripSegmentId(String value);
}
