/*
 * Connects the app to the tracking SDK. On app start it registers itself as the listener and hands
 * over the Application. It starts tracking only when fine location permission is held, and logs
 * the reason when it doesn't. Each SDK callback then writes one line through TestAppLog. Arrivals
 * also raise the trip count in SalesAppPreferences, and location updates are dropped.
 */
package mobi.valterex.salesapp;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.content.pm.PackageManager;

import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.PredictIOListener;
import io.predict.testapp.testapps.TestAppLog;

import mobi.valterex.salesapp.utils.SalesAppPreferences;

/**
 * Starts tracking when the app starts and writes each SDK callback to the app's log.
 */
public class PredictIOManager implements PredictIOListener, PredictIO.PIOActivationListener {

    private final Application mApplication;

    public PredictIOManager(Application application) {
        mApplication = application;
    }

    public void onApplicationCreate() {
        PredictIO predictIO = PredictIO.getInstance(mApplication);
        predictIO.setListener(this);
        predictIO.setAppOnCreate(mApplication);
        // Without fine location permission, start is never called and the log line is the only
        // trace.
        if (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Any exception from start is caught and only logged, so app start-up goes on without
            // tracking.
            try {
                log("Activation requested");
                predictIO.start(this);
            } catch (Exception e) {
                log("Tracking not started: " + e.getMessage());
            }
        } else {
            log("Tracking not started: location permission not granted");
        }
    }

    private static void log(String msg) {
        TestAppLog.sendLog(msg, true);
    }

    @Override
    public void onActivated() {
        log("Activated");
    }

    @Override
    public void onActivationFailed(int errorCode) {
        log("Activation failed: " + errorCode);
    }

    @Override
    public void arrived(PIOTripSegment tripSegment) {
        // The count rises once for each arrived callback, before logging; a suspected arrival
        // doesn't count.
        SalesAppPreferences.getInstance(mApplication).doIncrementInTripsCount();
        log("Arrived: " + tripSegment);
    }

    @Override
    public void departed(PIOTripSegment tripSegment) {
        log("Departed: " + tripSegment);
    }

    @Override
    public void suspectedArrival(PIOTripSegment tripSegment) {
        log("Suspected arrival: " + tripSegment);
    }

    @Override
    public void canceledDeparture(PIOTripSegment tripSegment) {
        log("Canceled departure: " + tripSegment);
    }

    @Override
    public void detectedTransportationMode(PIOTripSegment tripSegment) {
        // Only the segment's transportation mode is logged here, not the whole segment.
        log("Transportation mode: " + tripSegment.transportationMode);
    }

    @Override
    public void searchingInPerimeter(Location location) {
        log("Searching in perimeter: " + location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    public void beingStationaryAfterArrival(PIOTripSegment tripSegment) {
        log("Stationary after arrival: " + tripSegment.stationaryAfterArrival);
    }

    @Override
    public void traveledByAirplane(PIOTripSegment tripSegment) {
        log("Traveled by airplane: " + tripSegment);
    }

    /**
     * Location updates are dropped, so a fix adds nothing to the log.
     */
    @Override
    public void didUpdateLocation(Location location) {
    }
}
