/*
 * Runs each incoming intent on the IntentService worker thread and hands it, by its action string,
 * to one handler. Activity-recognition results feed Store and the StateMachine, and geofence
 * events restart activity recognition. Alarm actions confirm parking, suspected parking or a
 * stationary user, sample device orientation, pause the trip recorder, recheck stamina mode or
 * report an app restart. onHandleIntent refreshes mDataStore before dispatching, so handlers
 * reading it rely on that order. A valid trip is saved to LastParkingQueue, and its exit geofence
 * sends ACTION_GEOFENCE back to this service.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.common.models.TripResult.Result;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.parkingzones.Clustering;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.valterex.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import java.util.List;
import java.util.Queue;

/**
 * Intent Service that handles intent events from
 * a) Geofence / Position Proximity based
 * b) Activity Recognition API
 * c) Parking, stationary and device usage alarms
 */
public class PIOUtilService extends IntentService {

    /**
     * Intent extra key for a long number of seconds; SendAppRecreateRequest reads it with a
     * default of 0 when it is absent.
     */
    public static final String ARGS_SECS_SINCE_LAST_ACTIVE = "seconds_since_last_active";

    /**
     * Intent extra key for a string naming the last seen activity; it is read as null when absent
     * and passed on to ServerCalls as it is.
     */
    public static final String ARGS_ACTIVITY_LAST_ACTIVE = "last_seen_activity";

    /**
     * Name given to the IntentService worker thread through the constructor.
     */
    public final static String PARKTAGSDK_SERVICE = "PARKTAGSDK_SERVICE";

    public final static String PREFIX = "mobi.valterex.sdk";

    /**
     * Action set on the PendingIntent that registerGeofence builds, so geofence exits are
     * delivered back to this service.
     */
    public final static String ACTION_GEOFENCE = PREFIX + ".ACTION_GEOFENCE";

    public final static String ACTION_ACTIVITY_RECOGNITION = PREFIX + ".ACTION_ACTIVITY_RECOGNITION";

    public final static String ACTION_PARKING_SUSPECTED_CONFIRMED = PREFIX + ".ACTION_PARKING_SUSPECTED_CONFIRMED";

    public final static String ACTION_VACANT_PARKING = PREFIX + ".ACTION_VACANT_PARKING";

    public final static String ACTION_PARKING_CONFIRMED = PREFIX + ".ACTION_PARKING_CONFIRMED";

    public static final String ACTION_USER_DEVICE_USAGE_CHECK = PREFIX + ".ACTION_USER_DEVICE_USAGE_CHECK";

    public final static String ACTION_SONY_STAMINA_CHECK = PREFIX + ".SONY_STAMINA_CHECK";

    public final static String ACTION_TRIP_RECORDER_PAUSE = PREFIX + ".ACTION_TRIP_RECORDER_PAUSE";

    public static final String ACTION_REGISTER_GEOFENCE = PREFIX + ".REGISTER_GEOFENCE.";

    public static final String ACTION_APP_RECREATED_EVENT = PREFIX + ".ACTION_APP_RECREATED_EVENT";

    public static final String ACTION_STATIONARY_CONFIRMED = PREFIX + ".ACTION_STATIONARY_CONFIRMED";

    /**
     * Fixed request id given to each parking geofence that registerGeofence builds.
     */
    public static final String KEY_GEOFENCE = PREFIX + "GEOFENCE";

    private final static long DEFAULT_VALUE = 1;

    /**
     * Request codes keep the PendingIntents for each alarm or API callback apart; of these, only
     * REQUEST_CODE_GEOFENCE is used in this class.
     */
    public final static int REQUEST_CODE_PARKING_SUSPECTED_CONFIRMED = 99;

    public final static int REQUEST_CODE_PARKING_CONFIRMED = 100;

    public final static int REQUEST_CODE_STAMINA_CHECK = 101;

    public final static int REQUEST_CODE_TRIP_RECORDER_PAUSE = 102;

    public static final int REQUEST_CODE_USER_DEVICE_USAGE = 103;

    public static final int REQUEST_CODE_ACTIVITY_RECOGNITION = 104;

    public static final int REQUEST_CODE_GEOFENCE = 105;

    public static final int REQUEST_CODE_STATIONARY_CONFIRMED = 106;

    /**
     * Reassigned from Store.getInstance() for each handled intent; it stays null until the first
     * intent that has an action arrives.
     */
    private Store mDataStore;

    private Context mContext;

    /**
     * Kept as a field so the anonymous listener can unregister itself after its first nonzero
     * reading.
     */
    private SensorManager sensorManager;

    private PredictIO mPredictIOInstance;

    private Settings mSettings;

    public PIOUtilService() {
        super(PARKTAGSDK_SERVICE);
    }

    /**
     * Starts this service with the given action and returns true; a null action starts nothing and
     * returns false. Any non-null action is sent, even one that onHandleIntent does not match.
     */
    public static boolean start(Context context, final String action) {
        if (action != null) {
            Intent intent = new Intent(context, PIOUtilService.class);
            intent.setAction(action);
            context.startService(intent);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPredictIOInstance = PredictIO.getInstance(mContext);
        mSettings = Settings.getInstance(mContext);
    }

    /**
     * Intents without an action are dropped and unmatched actions do nothing. Any exception from a
     * handler is printed and logged, so one bad event does not stop the service from taking the
     * next intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            //intent action
            if (intent != null && intent.getAction() != null) {
                // Must run before dispatch, because most handlers read mDataStore rather than
                // calling Store.getInstance() themselves.
                mDataStore = Store.getInstance();
                String action = intent.getAction();
                Utils.print("starting ValteRex Service " + action);
                if (action.equals(ACTION_GEOFENCE)) {
                    geofenceService(intent);
                } else if (action.equals(ACTION_ACTIVITY_RECOGNITION)) {
                    activityRecognitionService(intent);
                } else if (action.equals(ACTION_PARKING_SUSPECTED_CONFIRMED)) {
                    SuspectedParkingConfirmed();
                } else if (action.equals(ACTION_PARKING_CONFIRMED)) {
                    parkingConfirmed();
                } else if (action.equals(ACTION_USER_DEVICE_USAGE_CHECK)) {
                    updateDeviceUsageCount();
                } else if (ACTION_SONY_STAMINA_CHECK.equals(action)) {
                    SonyStaminaCheck();
                } else if (ACTION_TRIP_RECORDER_PAUSE.equals(action)) {
                    pauseTripRecorder();
                } else if (ACTION_APP_RECREATED_EVENT.equals(action)) {
                    SendAppRecreateRequest(intent);
                } else if (ACTION_STATIONARY_CONFIRMED.equals(action)) {
                    stationaryConfirmed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.write(e);
        }
    }

    /**
     * Reports true only when the last activity code held in Store is STILL; any other code reports
     * false.
     */
    private void stationaryConfirmed() {
        int activityCode = Store.getInstance().getLastActivity();
        Log.write("stationaryConfirmed activityCode=" + activityCode);
        PredictIOCallbacks.getInstance().onUserStationary(mContext,
                (activityCode == DetectedActivity.STILL));
    }

    /**
     * With no extras present, this sends 0 seconds and a null activity to the server.
     */
    private void SendAppRecreateRequest(Intent intent) {
        long secondsSinceLastActive = intent.getLongExtra(ARGS_SECS_SINCE_LAST_ACTIVE, 0);
        String activityLastActive = intent.getStringExtra(ARGS_ACTIVITY_LAST_ACTIVE);
        Log.write("Args are " + ARGS_SECS_SINCE_LAST_ACTIVE + " - " + secondsSinceLastActive + " , " + ARGS_ACTIVITY_LAST_ACTIVE + "-" + activityLastActive);
        ServerCalls.getInstance(this).sendAppOnCreateEvent(secondsSinceLastActive, activityLastActive);
    }

    /**
     * Pauses only while Store reports an active trip, the recorder is not already paused and
     * Settings allows pausing; otherwise the alarm has no effect.
     */
    private void pauseTripRecorder() {
        if (mDataStore.isActive()) {
            if (!TripRecorder.getInstance().isPaused() && mSettings.shouldPauseTripRecording()) {
                TripRecorder.getInstance().pauseTripRecorder(getApplicationContext());
            }
        }
    }

    private void SonyStaminaCheck() {
        PredictIOSdk.controlTrackerWRTStaminaMode(getApplicationContext());
        // The check reschedules itself each time it runs, every five minutes.
        Alarm.scheduleSonyStaminaCheckAlarm(mContext, Alarm.SONY_STAMINA_CHECK_DELAY);
    }

    /**
     * Rebuilds the parking zones by clustering every parking stored in LastParkingQueue; skipped
     * when PredictIO.getInstance returned null.
     */
    private void updateZones() {
        if (mPredictIOInstance != null) {
            Queue<ParkingLocation> parkings = LastParkingQueue.getInstance(mContext).getAllParking();
            mDataStore.setZones(Clustering.ClusterParkings(parkings));
        }
    }

    /**
     * Service that handles Activity Recognition API Intent event
     */
    private void activityRecognitionService(Intent intent) {
        // Store the Last Active time
        Store.setLastActiveTime(this,System.currentTimeMillis());
        // Intents without recognition data are ignored. Store.addActivity returns the code to act
        // on, and -1 means there is nothing to pass on.
        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = getMostProbableActivity(intent);
            int activityCode = mDataStore.addActivity(this, activity);
            // The confidence comes from Store, not from the raw detection, so the state machine
            // sees Store's view of the activity.
            int currentConfidence = mDataStore.getActivityConfidence(this);
            if (activityCode != -1) {
                // Zones are reclustered on a vehicle detection, before the state machine is told,
                // so it can work with current zones.
                if (activityCode == DetectedActivity.IN_VEHICLE) {
                    updateZones();
                }
                StateMachine.getInstance().onActivityUpdated(getApplicationContext(), new DetectedActivity(activityCode, currentConfidence));
            }
        }
    }

    /**
     * Logs the result, passes it to ProbableTransport and returns the top activity, replacing it
     * when the top activity is a weak UNKNOWN.
     */
    private DetectedActivity getMostProbableActivity(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        Log.write(result, this);

        ProbableTransport.getInstance().addActivityRecognitionResult(result);

        DetectedActivity dectedActivity = result.getMostProbableActivity();
        DetectedActivity updatedDetectedActivity = new DetectedActivity(dectedActivity.getType(), dectedActivity.getConfidence());
        // A low-confidence unknown result falls back to the second most probable activity
        if (dectedActivity.getType() == DetectedActivity.UNKNOWN) {
            // The threshold is strict: UNKNOWN at 39 takes the next entry, while UNKNOWN at 40
            // stays UNKNOWN.
            if (dectedActivity.getConfidence() < 40) {
                List<DetectedActivity> list = result.getProbableActivities();
                // getProbableActivities is sorted most probable first, so index 0 is the UNKNOWN
                // entry and index 1 is the next best, for example IN_VEHICLE.
                updatedDetectedActivity = list.get(1);
            }
        }
        return updatedDetectedActivity;
    }

    /**
     * Service that handles Geofence Intent Event
     */
    private void geofenceService(Intent intent) {
        // Errors are only logged. A successful event always ends by starting activity recognition.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error Handling
        if (geofencingEvent.hasError()) {
            Log.write("Geofencing error " + geofencingEvent.getErrorCode());
        } else {
            // Record the transition
            Store store = Store.getInstance();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Geofences Breached: Battery level is " + Utils.getBatteryLevel(getApplicationContext()));
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            stringBuilder.append(getTransitionString(geofenceTransition));
            // The breach is recorded in Store, and the first triggering geofence id logged, only
            // while no trip is active; during a trip the event is logged as N/A.
            if (!store.isActive()) {
                store.geofenceBreached();
                String requestId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                stringBuilder.append(requestId + ",");
            } else {
                stringBuilder.append("Geofences Breached: N/A");
            }
            Log.write(stringBuilder.toString());
            // Runs whether or not a trip is active, so leaving the parking geofence resumes
            // movement detection.
            PredictIOSdk.startActivityRecognition(getApplicationContext());
        }
    }

    /**
     * Maps ENTER and EXIT to log labels; any other transition, such as dwell, gives "Unknown,".
     * Each label ends with a comma so the log line stays comma-separated.
     */
    private String getTransitionString(int transition) {
        String transitionString = "Unknown,";
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionString = "Entered,";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionString = "Exit,";
                break;
        }
        return transitionString;
    }

    /**
     * Ends a trip: logs details, stops the usage alarm, judges the trip with TripResult, reports
     * parked or a canceled vacate, then stops location and resets Store. The end location is read
     * from mDataStore before reset is called.
     */
    private void parkingConfirmed() {

        Log.write("Parking Confirmation " + mDataStore.toString());

        // An exception in this test logging, such as from an unset start or end location, is only
        // printed, so parking confirmation continues.
        if (TestAppLog.LOGGING_BASE) {
            try {
                StringBuilder value = new StringBuilder("****LOG_TRIP_RESULT_DETAILS****");
                value.append("," + mDataStore.getStartLocation().getLatitude()
                        + "," + mDataStore.getStartLocation().getLongitude()
                        + "," + mDataStore.getStartLocation().getAccuracy()
                        + "," + mDataStore.getEndLocation().getLatitude()
                        + "," + mDataStore.getEndLocation().getLongitude()
                        + "," + mDataStore.getEndLocation().getAccuracy());
                TestAppLog.sendLog(value.toString(), TestAppLog.LOGGING_BASE);
                Log.write(value.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.write("Battery level is " + Utils.getBatteryLevel(mContext));

        // Orientation sampling stops once parking is confirmed.
        Alarm.removeDeviceUsageCheckAlarm(mContext);

        boolean autoTripEnabled = PredictIOSdk.isTripRecordingEnabled(mContext);
        Result result = TripResult.isValidTrip(mContext, Store.getInstance(), PredictIOCallbacks.getInstance(), autoTripEnabled);
        Log.writeSTMP("---> Trip Result = " + result.name());

        // Only VALID_TRIP records a parking, from the end location's latitude, longitude, time and
        // accuracy. updateZones later clusters this queue, and a geofence is placed on the spot.
        if (result == Result.VALID_TRIP) {
            PredictIOCallbacks.getInstance().onVehicleParked(mContext);
            ParkingLocation parking = new ParkingLocation(mDataStore.getEndLocation().getLatitude(),
                    mDataStore.getEndLocation().getLongitude(), mDataStore.getEndLocation().getTime(), mDataStore.getEndLocation().getAccuracy());
            LastParkingQueue.getInstance(mContext).addParking(parking);
            registerGeofence(parking);
        } else if (PredictIOCallbacks.getInstance().isVacatedFired()) {
            TestAppLog.sendLog("Cancellation reason: " + result.getMessage(), TestAppLog.LOGGING_BASE);
            PredictIOCallbacks.getInstance().onVacatedParkingCanceled(this, result);
        }
        // Location updates stop and Store resets whatever the trip result was.
        PIOLocationService.stop(mContext);
        // doing reset
        mDataStore.reset(mContext, "Vehicle Parked");
    }

    /**
     * A geofence round the parking raises ACTION_GEOFENCE when the device leaves it, so that the
     * next departure is noticed even without a cell change.
     */
    private void registerGeofence(ParkingLocation parking) {
        // Returns at once unless the server setting enables cell change and geofencing.
        if (!mSettings.isCellChangeAndGeoFencingEnabledOnServer()) {
            return;
        }
        // A never-expiring circle of Utils.GEOFENCE_RADIUS around the parking that fires only on
        // exit.
        Geofence geofence = new Geofence.Builder().setRequestId(KEY_GEOFENCE)
                .setCircularRegion(parking.getLatitude(), parking.getLongitude(), Utils.GEOFENCE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        Intent intent = new Intent(mContext, PIOUtilService.class);
        intent.setAction(ACTION_GEOFENCE);
        GoogleApiClient client = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).build();
        // This runs on the intent service's worker thread, so it may wait for the connection that
        // addGeofences needs.
        client.blockingConnect();
        // The PendingIntent targets this service with ACTION_GEOFENCE and REQUEST_CODE_GEOFENCE;
        // FLAG_UPDATE_CURRENT reuses a matching earlier PendingIntent and updates its extras.
        LocationServices.GeofencingApi.addGeofences(client, new GeofencingRequest.Builder().addGeofence(geofence).build(),
                PendingIntent.getService(mContext, REQUEST_CODE_GEOFENCE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        client.disconnect();
    }

    /**
     * Runs the same validity check as parkingConfirmed but leaves Store, the alarms and the
     * location service alone. A VALID_TRIP only fires the suspected-parking callback.
     */
    private void SuspectedParkingConfirmed() {
        Log.write("Suspected Parking Confirmation " + mDataStore.toString());
        boolean autoTripEnabled = PredictIOSdk.isTripRecordingEnabled(mContext);
        Result result = TripResult.isValidTrip(mContext, Store.getInstance(), PredictIOCallbacks.getInstance(), autoTripEnabled);
        if (result == Result.VALID_TRIP) {
            PredictIOCallbacks.getInstance().onVehicleParkedSuspected(mContext);
        }
    }

    /**
     * Takes one orientation reading per alarm. The listener is registered with a sampling period
     * of 10000 microseconds, and the first event with a nonzero pitch updates the usage counters.
     */
    private void updateDeviceUsageCount() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        SensorEventListener orientationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                float[] values = sensorEvent.values;
                if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    float pitch = values[1]; // pitch
                    // A pitch of exactly 0 is skipped, and the listener stays registered until a
                    // nonzero pitch arrives.
                    if (pitch != 0) {
                        mDataStore.increaseUserDeviceUsageTotal();
                        // Pitch in this range counts as the user looking at the device
                        if (pitch < -20 && pitch > -80) {
                            // Both bounds are exclusive: -45 counts, while -20 or -80 do not. A
                            // pitch of 10 or -85 adds to the total only.
                            mDataStore.increaseUserDeviceUsageCount();
                        }
                        // Unregistering after the first counted event means each alarm adds at
                        // most one to the total.
                        sensorManager.unregisterListener(this);
                    }
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
        sensorManager.registerListener(orientationListener, mOrientation, 10000);
    }
}
