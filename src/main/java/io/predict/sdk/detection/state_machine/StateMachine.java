/*
 * Driven by two inputs: activity updates move it between states and set Store flags, and location
 * fixes refine the start or end point while in the matching state. Entering a state through
 * changeState starts or stops PIOLocationService, and leaving STARTING_POINT through
 * disconnectLocationUpdates settles the start point and reports the departure. A vehicle stop arms
 * two park alarms; an IN_VEHICLE reading while they are set resumes the same trip instead of
 * starting a new one. mState and mInVehicle live in the singleton and are cleared only by reset.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;
import io.predict.sdk.wrapper_modules.interfaces.IstateMachine;

/**
 * Carries a trip from IN_VEHICLE to the park alarms. IDLE: no trip; STARTING_POINT: the trip has
 * started and fixes settle its start point; DRIVING: the start point is settled; ENDING_POINT: the
 * vehicle stopped, fixes settle the end point while the park alarms are pending. Reset with every
 * Store reset, so it must not create the Store itself while being reset.
 */
public class StateMachine implements IstateMachine {

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING_POINT = 1;
    public static final int STATE_DRIVING = 2;
    public static final int STATE_ENDING_POINT = 3;

    /**
     * ON_FOOT readings at this confidence or more are taken as the driver walking away.
     */
    public static final int ON_FOOT_HIGH_CONFIDENCE = 75;

    private static StateMachine sInstance;

    private int mState = STATE_IDLE;
    /**
     * True from an IN_VEHICLE reading until the next STILL or ON_FOOT; it gates both starting and
     * stopping a trip.
     */
    private boolean mInVehicle = false;

    private StateMachine() {
    }

    public static synchronized StateMachine getInstance() {
        if (sInstance == null) {
            sInstance = new StateMachine();
        }
        return sInstance;
    }

    @Override
    public void onActivityUpdated(Context context, DetectedActivity activity) {
        Store store = Store.getInstance();
        int type = activity.getType();
        // The pending park alarm is checked first, so driving on after a short stop continues the
        // current trip; further IN_VEHICLE readings while in a vehicle change nothing.
        if (type == DetectedActivity.IN_VEHICLE) {
            if (store.isParkAlarmSet()) {
                vehicleStartedAgain(context, store);
            } else if (!mInVehicle) {
                vehicleStarted(context, store);
            }
        } else if ((type == DetectedActivity.STILL || type == DetectedActivity.ON_FOOT) && mInVehicle) {
            vehicleStopped(context, store, activity);
        }
    }

    private void vehicleStarted(Context context, Store store) {
        Log.write(Log.VEHICLE_STARTED);
        mInVehicle = true;
        store.setInVehicle(true);
        store.setActive(true);
        // The start time is moved back by Utils.DELAY_BY_ACTIVITY_RECOGNITION, since the reading
        // arrives after the vehicle has already started.
        store.setStartTime(System.currentTimeMillis() - Utils.DELAY_BY_ACTIVITY_RECOGNITION);
        store.setTripSegmentUUID(context);
        store.setmCurrentEventUUID(context);
        ProbableTransport.getInstance().start();
        if (Settings.getInstance(context).isDeviceOrientationCheckEnabled()) {
            Alarm.startDeviceUsageCheckAlarm(context);
        }
        PredictIOSdk.startTransportModePrediction(context, PTTripState.TripState.VACATED);
        // force is true, so the location service is started even if mState already reads
        // STARTING_POINT.
        changeState(context, STATE_STARTING_POINT, true);
    }

    private void vehicleStartedAgain(Context context, Store store) {
        Log.write(Log.VEHICLE_STARTED_AGAIN);
        // Removing the park alarm keeps the pending arrival from firing; the end point is marked
        // unavailable, so the next stop takes a fresh end location in onLocationChanged.
        Alarm.removeParkAlarm(context);
        mInVehicle = true;
        store.setInVehicle(true);
        store.setEndLocationAvailable(false);
        // Goes straight to DRIVING; the start point, start time and trip ids stay as they were.
        changeState(context, STATE_DRIVING, true);
    }

    private void vehicleStopped(Context context, Store store, DetectedActivity activity) {
        Log.write(Log.VEHICLE_STOPPED);
        // A stop before the start point has settled still runs disconnectLocationUpdates, so the
        // start point is fixed and departed can be sent before ENDING_POINT begins.
        if (mState == STATE_STARTING_POINT) {
            disconnectLocationUpdates(context);
        }
        mInVehicle = false;
        store.setInVehicle(false);
        // Example: ON_FOOT at 80 sets the flag; ON_FOOT at 60, or any STILL reading, leaves it as
        // it was.
        if (activity.getType() == DetectedActivity.ON_FOOT && activity.getConfidence() >= ON_FOOT_HIGH_CONFIDENCE) {
            store.setOnFootHighConfidence(true);
        }
        Location lastLocation = PIOLocationService.getLastLocation();
        // A last location whose provider is "NULL" is not taken; otherwise a copy becomes the
        // provisional end point, which later fixes may replace.
        if (!"NULL".equals(lastLocation.getProvider())) {
            store.setEndLocation(new Location(lastLocation));
        }
        // Bicycle is set only when no mode has been determined yet and the probable activity
        // reaches ProbableTransport.CONFIDENCE.
        if (store.getTransportMode() == TransportModeStore.UNDETERMINED) {
            DetectedActivity probable = ProbableTransport.getInstance().getProbableTransport();
            if (probable.getType() == DetectedActivity.ON_BICYCLE && probable.getConfidence() >= ProbableTransport.CONFIDENCE) {
                store.setTransportMode(TransportModeStore.BICYCLE);
            }
        }
        changeState(context, STATE_ENDING_POINT, true);
        // The setting is in seconds and is turned into milliseconds below, e.g. 300 becomes
        // 300000.
        long maxStopDelaySecs = Settings.getInstance(context).getLong(Settings.PREF_MAX_VEHICLE_STOP_DETECTION_DELAY,
                Settings.DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY_SECS);
        // Two park alarms: the suspected-parking delay with true, then the maximum stop delay with
        // false.
        Alarm.setParkAlarm(context, Alarm.PARKING_SUSPECTED_DELAY, true);
        Alarm.setParkAlarm(context, maxStopDelaySecs * 1000, false);
    }

    /**
     * The most accurate fix becomes the start or end point; one within the tolerance is good
     * enough to stop asking for more.
     */
    @Override
    public void onLocationChanged(Context context, PIOLocationServiceCallback locationServiceCallback,
                                  Location location, Handler looperHandler, String requestType) {
        Store store = Store.getInstance();
        if (mState == STATE_STARTING_POINT) {
            Location start = store.getStartLocation();
            // Example: a stored start accuracy of 30 m is replaced by a 20 m fix but kept against
            // a 40 m one; a start without accuracy is always replaced.
            if (!start.hasAccuracy() || location.getAccuracy() <= start.getAccuracy()) {
                store.setStartLocation(new Location(location));
            }
        } else if (mState == STATE_ENDING_POINT) {
            Location end = store.getEndLocation();
            // Also replaced whenever no end location is marked available, as after
            // vehicleStartedAgain.
            if (!store.isEndLocationAvailable() || !end.hasAccuracy() || location.getAccuracy() <= end.getAccuracy()) {
                store.setEndLocation(new Location(location));
            }
        } else {
            // In IDLE and DRIVING, fixes are ignored and never end the updates.
            return;
        }
        // The disconnect also happens for a fix within the tolerance that did not replace the
        // stored point.
        if (location.getAccuracy() <= PIOLocationService.LOCATION_ACCURACY_TOLERANCE) {
            locationServiceCallback.requestDisconnection();
        }
    }

    @Override
    public void changeState(Context context, int newState, boolean force) {
        // Without force, asking for the current state does nothing; with force, the service
        // request is sent again.
        if (!force && newState == mState) {
            return;
        }
        mState = newState;
        switch (newState) {
            case STATE_STARTING_POINT:
                PIOLocationService.start(context, PIOLocationService.STARTING_POINT);
                break;
            case STATE_ENDING_POINT:
                PIOLocationService.start(context, PIOLocationService.ENDING_POINT);
                break;
            case STATE_DRIVING:
                // Without search enabled, DRIVING neither starts nor stops the location service.
                if (PredictIOSdk.isSearchEnabled(context)) {
                    PIOLocationService.start(context, PIOLocationService.SEARCH);
                }
                break;
            // STATE_IDLE and any other value stop the location service.
            default:
                PIOLocationService.stop(context);
                break;
        }
    }

    /**
     * Settles the start point, taking a recent parking nearby for it; departed follows when
     * vacated detection is on.
     */
    @Override
    public void disconnectLocationUpdates(Context context) {
        // The state check makes this act at most once per trip, e.g. when vehicleStopped calls it
        // after the service already disconnected.
        if (mState != STATE_STARTING_POINT) {
            return;
        }
        // mState is set directly rather than through changeState, so no SEARCH request starts
        // here.
        mState = STATE_DRIVING;
        Store store = Store.getInstance();
        // The start point becomes the nearest start location LastParkingQueue gives, and the
        // departure zone is then looked up from it.
        store.setStartLocation(LastParkingQueue.getNearestStartLocation(context));
        store.setDepartureZone(FamiliarVisits.getInstance().getZoneOfLocation(context, store.getStartLocation()));
        if (Settings.getInstance(context).isVacatedDetectionEnabledOnServer()) {
            PredictIOCallbacks.getInstance().onVehicleVacated(context);
        }
    }

    @Override
    public void reset() {
        // Clears only the fields; the location service and alarms are not touched.
        mState = STATE_IDLE;
        mInVehicle = false;
    }
}
