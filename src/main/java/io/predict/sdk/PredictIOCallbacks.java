/*
 * Turns the detection's trip events into reports. Each on* method reads the current trip segment
 * from the shared Store singleton, passes it to the host listener when one is set, sends a local
 * broadcast and, for most events, posts it to the server. Between departure and arrival or
 * cancelation it can also run a trip recording: device usage and coordinates collect in a
 * TripDetails, and a finished trip is appended to a CSV file. Departure has to come first, since
 * it sets the fired flag and starts the recording that the parked, canceled and searching events
 * later check.
 */
package io.predict.sdk;

import android.content.Context;
import android.location.Location;

import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.PredictIOListener;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.common.models.UsagePattern;
import io.predict.sdk.common.models.Visit;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.parkybot.PBRecorder;
import io.predict.testapp.testapps.TestAppLog;
import io.predict.testapp.valterex.TripDetails;
import io.predict.testapp.valterex.TripRecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hands each trip event to the host app: its PredictIOListener method, the matching PredictIO
 * local broadcast and the event for the API server. Reset with every Store reset, so it must not
 * create the Store itself while being reset.
 */
public class PredictIOCallbacks {

    /**
     * The CSV in TripLogger.FILE_DIR that gets one row per recorded trip; the header is written
     * only when the file is first created.
     */
    public static final String TRIPS_FILE = "trips.csv";

    /**
     * Created lazily by getInstance, which is synchronized so two threads can't each create an
     * instance.
     */
    private static PredictIOCallbacks sInstance;

    /**
     * Set by onVehicleVacated and cleared only by reset, so it tells whether departed was reported
     * for the current trip.
     */
    private boolean mVacatedFired = false;
    /**
     * Not replaced by reset; its isAnalyzing() decides whether the later events fill mTripDetails.
     */
    private UsagePattern mUsagePattern = new UsagePattern();
    /**
     * Filled over one trip: the vacated fields at departure, the searching fields while searching
     * and the parked fields at arrival.
     */
    private TripDetails mTripDetails = new TripDetails();

    private PredictIOCallbacks() {
    }

    public static synchronized PredictIOCallbacks getInstance() {
        if (sInstance == null) {
            sInstance = new PredictIOCallbacks();
        }
        return sInstance;
    }

    /**
     * A new trip starts with no departure fired and a new TripDetails. The usage pattern is kept,
     * since its receivers live as long as PIOMainService.
     */
    public void reset() {
        mVacatedFired = false;
        mTripDetails = new TripDetails();
    }

    public UsagePattern getUsagePattern() {
        return mUsagePattern;
    }

    public TripDetails getTripDetails() {
        return mTripDetails;
    }

    public boolean isVacatedFired() {
        return mVacatedFired;
    }

    /**
     * The listener is looked up on every call, so a listener set or cleared on PredictIO applies
     * from the next event; each caller checks it for null.
     */
    private static PredictIOListener getListener(Context context) {
        return PredictIO.getInstance(context).getListener();
    }

    /**
     * Does nothing when no activation listener is registered.
     */
    public void activationFailed(Context context, int errorCode) {
        PredictIO.PIOActivationListener listener = PredictIO.getInstance(context).getActivationListener();
        if (listener != null) {
            listener.onActivationFailed(errorCode);
        }
    }

    public void onVehicleVacated(Context context) {
        Store store = Store.getInstance();
        // The flag is set before recording starts and before anyone is told, so isVacatedFired
        // already reads true inside the listener's departed callback.
        mVacatedFired = true;
        // Without recording, mUsagePattern never starts analyzing, and the parked, canceled and
        // searching events then skip their TripDetails steps.
        if (PredictIOSdk.isTripRecordingEnabled(context)) {
            startTripRecording(context, store);
        }
        PIOTripSegment segment = store.getPIOTripSegmentCopy(context);
        TestAppLog.sendLog("Departed: " + segment, TestAppLog.LOGGING_BASE);
        if (getListener(context) != null) {
            getListener(context).departed(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.DEPARTED_EVENT);
        ServerCalls.getInstance(context).sendVacatedEventCall(store);
    }

    /**
     * A suspected arrival goes only to the listener and the broadcast; no server call is made.
     */
    public void onVehicleParkedSuspected(Context context) {
        PIOTripSegment segment = Store.getInstance().getPIOTripSegmentCopy(context);
        if (getListener(context) != null) {
            getListener(context).suspectedArrival(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.SUSPECTED_ARRIVAL_EVENT);
    }

    /**
     * A valid trip: the visit is recorded and, with parked detection on, the arrival is reported.
     */
    public void onVehicleParked(Context context) {
        Store store = Store.getInstance();
        Location end = store.getEndLocation();
        // The arrival zone is looked up before this visit is recorded, so it is matched only
        // against visits known before this trip.
        store.setArrivalZone(FamiliarVisits.getInstance().getZoneOfLocation(context, end));
        try {
            // The visit takes the end time as its arrival time and the trip's start time as its
            // departure time; any exception is logged and swallowed, so the arrival is still
            // reported.
            FamiliarVisits.getInstance().didVisit(context, new Visit(new ParkingLocation(end.getLatitude(),
                    end.getLongitude(), store.getEndTime(), end.getAccuracy()), store.getEndTime(), store.getStartTime()));
        } catch (Exception e) {
            Log.write(e);
        }
        PredictIOSdk.stopTransportModePrediction(context);
        // Parked fields and the CSV row exist only for trips whose recording started at departure.
        if (mUsagePattern.isAnalyzing()) {
            mTripDetails.parkedLat = end.getLatitude();
            mTripDetails.parkedLon = end.getLongitude();
            mTripDetails.parkedTimeStamp = store.getEndTime();
            mTripDetails.parkedBatteryLvl = Utils.getBatteryLevel(context);
            mTripDetails.recordingEndLocation = end;
            finishTripRecording(context, true);
        }
        // With parked detection off on the server, the visit and recording are still kept, but the
        // host app, the broadcast and the server hear nothing.
        if (!Settings.getInstance(context).isParkedDetectionEnabledOnServer()) {
            return;
        }
        PIOTripSegment segment = store.getPIOTripSegmentCopy(context);
        // The arrived segment is stored before the listener runs.
        Store.setArrivedPIOTripSegment(segment);
        TestAppLog.sendLog("Arrived: " + segment, TestAppLog.LOGGING_BASE);
        if (getListener(context) != null) {
            getListener(context).arrived(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.ARRIVED_EVENT);
        ServerCalls.getInstance(context).sendParkedEventCall(store);
        // A failure here is logged and does not undo the arrival already reported.
        try {
            PBRecorder.onSDKParkedEventOrFinishedRecording();
        } catch (Exception e) {
            Log.write(e);
        }
    }

    public void onVacatedParkingCanceled(Context context, TripResult.Result result) {
        Store store = Store.getInstance();
        PredictIOSdk.stopTransportModePrediction(context);
        if (mUsagePattern.isAnalyzing()) {
            // Passes false, so a canceled trip ends its analysis and services but is never written
            // to the trips file.
            finishTripRecording(context, false);
        }
        PIOTripSegment segment = store.getPIOTripSegmentCopy(context);
        if (getListener(context) != null) {
            getListener(context).canceledDeparture(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.CANCELED_DEPARTURE_EVENT);
        // The server gets the result together with the trip's start and end points and times.
        ServerCalls.getInstance(context).sendVacatedParkingCanceledEventCall(result, store.getStartLocation(),
                store.getEndLocation(), store.getStartTime(), store.getEndTime());
    }

    public void onUserStationary(Context context, boolean isStationary) {
        // This overload takes the flag instead of the context; a null result ends the call with
        // nothing reported.
        PIOTripSegment segment = Store.getInstance().getPIOTripSegmentCopy(isStationary);
        if (segment == null) {
            return;
        }
        if (getListener(context) != null) {
            getListener(context).beingStationaryAfterArrival(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.BEING_STATIONARY_AFTER_ARRIVAL_EVENT);
    }

    public void onPredictedTransportMode(Context context) {
        PIOTripSegment segment = Store.getInstance().getPIOTripSegmentCopy(context);
        if (getListener(context) != null) {
            getListener(context).detectedTransportationMode(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.DETECTED_TRANSPORTATION_MODE_EVENT);
        ServerCalls.getInstance(context).sendSTMPEventCall(segment, null);
    }

    public void lookingForParking(Context context, Location location) {
        Store store = Store.getInstance();
        // Each call overwrites the searching fields, so TripDetails keeps the last searching fix
        // of the trip.
        if (mUsagePattern.isAnalyzing()) {
            mTripDetails.searchingLat = location.getLatitude();
            mTripDetails.searchingLon = location.getLongitude();
            mTripDetails.searchingTimeStamp = location.getTime();
            mTripDetails.searchingBatteryLvl = Utils.getBatteryLevel(context);
        }
        if (getListener(context) != null) {
            getListener(context).searchingInPerimeter(location);
        }
        Utils.sendEventBroadcast(context, location, PredictIO.SEARCHING_PARKING_EVENT);
        // Sent with the trip's start point and start time alongside the current searching
        // location.
        ServerCalls.getInstance(context).sendSearchingEventCall(store.getStartLocation(), location, store.getStartTime());
    }

    /**
     * The segment is given by the caller rather than read from the Store, and no server call
     * follows.
     */
    public void onTraveledByAirplane(Context context, PIOTripSegment segment) {
        if (getListener(context) != null) {
            getListener(context).traveledByAirplane(segment);
        }
        Utils.sendEventBroadcast(context, segment, PredictIO.TRAVELED_BY_AIRPLANE_EVENT);
    }

    /**
     * Trip recording, on in the app and on the server: the usage analysis, the logger services and
     * the trip's vacated fields, until the pause alarm at the maximum recording time.
     */
    private void startTripRecording(Context context, Store store) {
        // Clears a pause left over from an earlier trip; finishTripRecording writes a row only
        // while not paused.
        TripRecorder.getInstance().setPause(false);
        // One timestamp serves as both the analysis start and recordingStartTime, so the two
        // agree.
        long now = System.currentTimeMillis();
        mUsagePattern.startPatternAnalyzing(context, now);
        mTripDetails.recordingStartTime = now;
        mTripDetails.recordingStartLocation = store.getStartLocation();
        mTripDetails.vacatedLat = store.getStartLocation().getLatitude();
        mTripDetails.vacatedLon = store.getStartLocation().getLongitude();
        mTripDetails.vacatedTimeStamp = store.getStartTime();
        mTripDetails.vacatedBatteryLvl = Utils.getBatteryLevel(context);
        mTripDetails.vacatedPredictedVehicle = store.getTransportMode().getValue();
        SensorLoggerService.start(context);
        PressureLoggerService.start(context);
        // The maximum comes from Settings; finishTripRecording removes this alarm, so a trip that
        // ends first is never paused.
        Alarm.scheduleTripRecorderPauseAlarm(context, Settings.getInstance(context).getTripRecordingMaxMillis());
    }

    /**
     * Ends the usage analysis into the trip's details; a valid parked trip that was not paused is
     * written as a row of the trips file under TripLogger.FILE_DIR.
     */
    private void finishTripRecording(Context context, boolean parked) {
        // Usage data is written into mTripDetails.deviceUsageData before the row below is built
        // from it.
        mUsagePattern.finishPatternAnalyzing(context, System.currentTimeMillis(), mTripDetails.deviceUsageData);
        stopTripRecordingServices(context);
        Alarm.removeTripRecorderPauseAlarm(context);
        // Example: the first valid parked trip finds trips.csv absent, so isNew is true and a
        // header plus one row are written; the next trip appends only its row.
        if (parked && !TripRecorder.getInstance().isPaused() && Utils.isTripValidForSubmission(mTripDetails)) {
            File trips = new File(TripLogger.FILE_DIR, TRIPS_FILE);
            // The result of mkdirs is ignored; if the folder can't be made, FileWriter throws an
            // IOException, which is logged.
            trips.getParentFile().mkdirs();
            boolean isNew = !trips.exists();
            // Opened in append mode; try-with-resources closes the writer even when a write fails.
            try (FileWriter writer = new FileWriter(trips, true)) {
                if (isNew) {
                    writer.write(TripDetails.getHeader(",") + "\n");
                }
                writer.write(mTripDetails.toCSV(",", context) + "\n");
            } catch (IOException e) {
                Log.write(e);
            }
        }
    }

    /**
     * Stops both logger services that startTripRecording started; finishTripRecording calls it
     * too.
     */
    public void stopTripRecordingServices(Context context) {
        SensorLoggerService.stop(context);
        PressureLoggerService.stop(context);
    }
}
