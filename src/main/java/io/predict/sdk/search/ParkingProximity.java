package io.predict.sdk.search;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.sdk.detection.parkingzones.Clustering;

/**
 * Scores the fixes of a trip and tells when the driver is searching for parking.
 * <p>
 * The rule: each fix is compared with the one before. It is a STOP when it moved less than
 * HOP_MIN_DISTANCE, otherwise a HOP. A stop adds STOP_POINTS. A hop slower than SLOW_SPEED whose
 * direction changed by TURN_ANGLE or more adds TURN_POINTS. Any other hop (steady driving, or fast
 * driving) lets the points fall back by STEADY_DECAY. Points gained within Clustering.RADIUS of one
 * of the Store's zones get that zone's bonus multiplier on top. At SEARCH_THRESHOLD or more the
 * driver is searching.
 * <p>
 * The metrics: when the points last rose from below SEARCH_START (the final search activity
 * time), and when they peaked.
 */
public class ParkingProximity {

    public static final float HOP_MIN_DISTANCE = 10f; // meters
    public static final float SLOW_SPEED = 8f; // meters per second, about 29 km/h
    public static final double TURN_ANGLE = 60; // degrees
    public static final double STOP_POINTS = 1.5;
    public static final double TURN_POINTS = 3;
    public static final double STEADY_DECAY = 0.8;
    public static final double SEARCH_START = 1;
    public static final double SEARCH_THRESHOLD = 10;

    private static ParkingProximity sInstance;

    private Location mLastLocation;
    private float mLastBearing = Float.NaN;
    private float mLastSpeed;
    private double mPoints;
    private double mPeekPoints;
    private long mPeekTime;
    private long mFinalSearchActivityTime;

    private ParkingProximity() {
    }

    public static synchronized ParkingProximity getInstance() {
        if (sInstance == null) {
            sInstance = new ParkingProximity();
        }
        return sInstance;
    }

    /**
     * @return true when the points of the trip so far say the driver is searching for parking
     */
    public synchronized boolean locationChanged(Location location) {
        if (mLastLocation == null) {
            mLastLocation = location;
            return false;
        }
        float distance = mLastLocation.distanceTo(location);
        long seconds = (location.getTime() - mLastLocation.getTime()) / 1000;
        float speed = seconds > 0 ? distance / seconds : location.getSpeed();
        boolean hopped = distance >= HOP_MIN_DISTANCE;
        double deltaDirection = 0;
        if (hopped) {
            float bearing = mLastLocation.bearingTo(location);
            if (!Float.isNaN(mLastBearing)) {
                deltaDirection = Math.abs(bearing - mLastBearing) % 360;
                deltaDirection = deltaDirection > 180 ? 360 - deltaDirection : deltaDirection;
            }
            mLastBearing = bearing;
        }
        double differenceSteady = Math.abs(speed - mLastSpeed);
        Log.writeHopStop(location, deltaDirection, differenceSteady, hopped, location.getProvider());

        double gain = 0;
        if (!hopped) {
            gain = STOP_POINTS;
        } else if (speed < SLOW_SPEED && deltaDirection >= TURN_ANGLE) {
            gain = TURN_POINTS;
        }
        if (gain > 0) {
            double before = mPoints;
            mPoints += gain * getZoneMultiplier(location);
            if (before < SEARCH_START && mPoints >= SEARCH_START) {
                mFinalSearchActivityTime = location.getTime();
            }
        } else {
            mPoints *= STEADY_DECAY;
        }
        if (mPoints > mPeekPoints) {
            mPeekPoints = mPoints;
            mPeekTime = location.getTime();
        }
        Log.writeSearchingPoints(String.valueOf(mPoints));

        mLastLocation = location;
        mLastSpeed = speed;
        boolean searching = mPoints >= SEARCH_THRESHOLD;
        Log.writeSearchProximity(hopped ? "HOP" : "STOP", searching ? "SEARCHING" : "DRIVING");
        return searching;
    }

    private double getZoneMultiplier(Location location) {
        double multiplier = 1;
        for (ClusterItem zone : Store.getInstance().getZones()) {
            LatLng centre = zone.getCenterLatlng();
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), centre.latitude, centre.longitude, distance);
            if (distance[0] < Clustering.RADIUS) {
                multiplier += zone.getZoneMultiplier();
            }
        }
        return multiplier;
    }

    /**
     * Starts the scoring over, after a search was reported; the metrics are kept.
     */
    public synchronized void reset() {
        mLastLocation = null;
        mLastBearing = Float.NaN;
        mLastSpeed = 0;
        mPoints = 0;
    }

    public synchronized void resetSearchMeasureMetrics() {
        mPeekPoints = 0;
        mPeekTime = 0;
        mFinalSearchActivityTime = 0;
    }

    public double getCurrentSearchPoints() {
        return mPoints;
    }

    public long getFinalSearchActivityTime() {
        return mFinalSearchActivityTime;
    }

    public long getPeekTime() {
        return mPeekTime;
    }
}
