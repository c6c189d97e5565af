/*
 * A Realm model for one location fix recorded during a trip segment, keyed by an integer id.
 * Constructors fill it from loose values or from an Android Location, and getLocation turns the
 * stored values back into a Location. Every getter and setter goes through a realmGet$ or
 * realmSet$ accessor. A managed Realm proxy overrides those accessors, so the same calls reach the
 * database instead of the plain fields. Each constructor calls realm$injectObjectContext when the
 * instance is such a proxy.
 */
package io.predict.sdk.common.realm_model;

import android.location.Location;

import io.predict.sdk.common.Store;
import io.realm.RealmObject;
import io.realm.TripLocationRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class TripLocation extends RealmObject implements TripLocationRealmProxyInterface {

    /**
     * Primary key. Realm requires it to be unique among stored rows, and the constructors take it
     * from the caller.
     */
    @PrimaryKey
    private int id;

    /**
     * Groups fixes by trip segment; the Location constructor fills it from the Store singleton.
     */
    private String tripSegmentId;

    /**
     * Boxed types let a value be absent (null). Altitude is a primitive, so it defaults to 0.
     */
    private Double locLongitude;

    private Double locLatitude;

    private Float locBearing;

    private Float locSpeed;

    private Float locAccuracy;

    private Long locTime;

    private double locAltitude;

    /**
     * Realm needs this no-argument constructor to create instances itself.
     */
    public TripLocation(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Leaves speed, accuracy and time null and altitude 0, which getLocation handles by skipping
     * the null values.
     */
    public TripLocation(int id, String tripSegmentId, Double locLongitude, Double locLatitude, Float locBearing) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$tripSegmentId(tripSegmentId);
        realmSet$locLongitude(locLongitude);
        realmSet$locLatitude(locLatitude);
        realmSet$locBearing(locBearing);
    }

    /**
     * The segment id is the current trip segment UUID held by Store when the object is built, so
     * fixes recorded later in a new segment get that segment's id. Time is the Location timestamp
     * in milliseconds.
     */
    public TripLocation(int id, Location location){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$tripSegmentId(Store.getInstance().getTripSegmentUUID());
        realmSet$id(id);
        /*Travel Info*/
        realmSet$locSpeed(location.getSpeed());
        /*Location Info*/
        realmSet$locLongitude(location.getLongitude());
        realmSet$locLatitude(location.getLatitude());
        realmSet$locBearing(location.getBearing());
        realmSet$locAccuracy(location.getAccuracy());
        realmSet$locTime(location.getTime());
        realmSet$locAltitude(location.getAltitude());
    }

    /**
     * Like every accessor below, this delegates to the realm$ method so managed proxies can
     * intercept it.
     */
    public int getId(){
        return realmGet$id();
    }

    public void setId(int id){
        realmSet$id(id);
    }
    public String getTripSegmentId() {
        return realmGet$tripSegmentId();
    }

    public void setTripSegmentId(String tripSegmentId) {
        realmSet$tripSegmentId(tripSegmentId);
    }

    public Double getLocLongitude() {
        return realmGet$locLongitude();
    }

    public void setLocLongitude(Double locLongitude) {
        realmSet$locLongitude(locLongitude);
    }

    public Double getLocLatitude() {
        return realmGet$locLatitude();
    }

    public void setLocLatitude(Double locLatitude) {
        realmSet$locLatitude(locLatitude);
    }

    public Float getLocBearing() {
        return realmGet$locBearing();
    }

    public void setLocBearing(Float locBearing) {
        realmSet$locBearing(locBearing);
    }

    public Float getLocSpeed() {
        return realmGet$locSpeed();
    }

    public void setLocSpeed(Float locSpeed) {
        realmSet$locSpeed(locSpeed);
    }

    public Float getLocAccuracy() {
        return realmGet$locAccuracy();
    }

    public void setLocAccuracy(Float locAccuracy) {
        realmSet$locAccuracy(locAccuracy);
    }

    public Long getLocTime() {
        return realmGet$locTime();
    }

    public void setLocTime(Long locTime) {
        realmSet$locTime(locTime);
    }

    public double getLocAltitude() {
        return realmGet$locAltitude();
    }

    public void setLocAltitude(double locAltitude) {
        realmSet$locAltitude(locAltitude);
    }

    /**
     * The boxed fields are unboxed, so a null bearing or coordinate throws NullPointerException.
     * Rows from the five-argument constructor have null speed, accuracy and time, which are left
     * unset.
     */
    public Location getLocation(){
        // "Realm" is only the provider name given to the rebuilt Location.
        Location l = new Location("Realm");
        l.setLongitude(realmGet$locLongitude());
        l.setLatitude(realmGet$locLatitude());
        if (realmGet$locSpeed() != null) {
            l.setSpeed(realmGet$locSpeed());
        }
        if (realmGet$locAccuracy() != null) {
            l.setAccuracy(realmGet$locAccuracy());
        }
        if (realmGet$locTime() != null) {
            l.setTime(realmGet$locTime());
        }
        l.setBearing(realmGet$locBearing());
        l.setAltitude(realmGet$locAltitude());
        return l;
    }

    /**
     * On an unmanaged instance these accessors read and write the fields directly; a managed proxy
     * replaces them.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public Float realmGet$locAccuracy() {
        return locAccuracy;
    }

    @Override
    public double realmGet$locAltitude() {
        return locAltitude;
    }

    @Override
    public Float realmGet$locBearing() {
        return locBearing;
    }

    @Override
    public Double realmGet$locLatitude() {
        return locLatitude;
    }

    @Override
    public Double realmGet$locLongitude() {
        return locLongitude;
    }

    @Override
    public Float realmGet$locSpeed() {
        return locSpeed;
    }

    @Override
    public Long realmGet$locTime() {
        return locTime;
    }

    @Override
    public String realmGet$tripSegmentId() {
        return tripSegmentId;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$locAccuracy(Float locAccuracy) {
        this.locAccuracy = locAccuracy;
    }

    @Override
    public void realmSet$locAltitude(double locAltitude) {
        this.locAltitude = locAltitude;
    }

    @Override
    public void realmSet$locBearing(Float locBearing) {
        this.locBearing = locBearing;
    }

    @Override
    public void realmSet$locLatitude(Double locLatitude) {
        this.locLatitude = locLatitude;
    }

    @Override
    public void realmSet$locLongitude(Double locLongitude) {
        this.locLongitude = locLongitude;
    }

    @Override
    public void realmSet$locSpeed(Float locSpeed) {
        this.locSpeed = locSpeed;
    }

    @Override
    public void realmSet$locTime(Long locTime) {
        this.locTime = locTime;
    }

    @Override
    public void realmSet$tripSegmentId(String tripSegmentId) {
        this.tripSegmentId = tripSegmentId;
    }
}
