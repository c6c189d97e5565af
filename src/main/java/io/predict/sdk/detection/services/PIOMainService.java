/*
 * Keeps a sticky Android service that watches cell tower changes and runs sensor recording for
 * transport mode prediction. When auto detection is on, onStartCommand subscribes
 * phoneStateListener. Each cell change updates Store, may start activity recognition, and asks for
 * another cell update after ten seconds, which keeps a loop going. A local broadcast receiver
 * registered in onCreate starts or stops two sensor controllers. Their callbacks leave results in
 * fields, and recordingDone sends both to the server, whose prediction sets the transport mode in
 * Store. onCreate re-sends a start for a recording left unfinished on the active trip, and a
 * repeating handler pauses trip recording on low battery.
 */
package io.predict.sdk.detection.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.PTLocalBroadcast;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.AirplaneTravelDetector;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.receivers.UsagePatternReceiver;
import io.predict.sdk.detection.sensors.TMSensorController;
import io.predict.sdk.detection.sensors.TMSensorWindowedController;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.valterex.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ongoing service that listens to cell changes.
 */
public class PIOMainService extends Service implements TMSensorController.OnSensorStateChange, TMSensorWindowedController.OnSensorStateChange {

    /**
     * The delay before asking for the next cell location update, which in turn fires
     * onCellLocationChanged again.
     */
    private static final long REQUEST_TIME = 10000;// 10 seconds between cell location update requests
    private TelephonyManager mTeleManager;
    /**
     * Carries the delayed cell update requests; all of them are removed in onDestroy.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    private TMSensorController mSensorController;
    /**
     * The latest recordingDone result, held only long enough to be sent with the windowed frames.
     */
    private JSONObject jsonSenserData;
    /**
     * Frames from windowRecordingDone; cleared on every start so they belong to the current
     * recording or are null.
     */
    private JSONArray jsonSenserFramesData;
    private TMSensorWindowedController tmSensorWindowedController;
    private final AtomicBoolean sensersUpdated = new AtomicBoolean(false);
    private final AtomicBoolean sensorsWindowUpdated = new AtomicBoolean(true);
    private Handler mHandlerOneMin;
    private UsagePatternReceiver mReciever;


    /**
     * Returns false only for a null context; otherwise the start is requested and true is returned
     * without knowing whether it succeeded.
     */
    public static boolean start(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(context, PIOMainService.class);
        context.startService(intent);
        return true;
    }

    /**
     * A null context fails when the intent is built, hence the declared NullPointerException.
     */
    public static void stop(Context context) throws NullPointerException {
        Intent intent = new Intent(context, PIOMainService.class);
        context.stopService(intent);
    }

    private final PhoneStateListener phoneStateListener
            = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {

            super.onCellLocationChanged(location);

            Settings settings = Settings.getInstance(getApplicationContext());
            // First Checking Whether Auto Detection is enable or not
            if (!settings.isAutoDetectionOn()) {
                mTeleManager.listen(this, PhoneStateListener.LISTEN_NONE);
                return;
            }

            // Updating LastKnownCellLocation
            if (location != null) {

                String locationString = location.toString();
                Store detectorStore = Store.getInstance();

                // A change counts only while no trip is active and a previous cell is stored, so
                // the first cell seen is just recorded.
                if (!detectorStore.isActive() && detectorStore.getCellLocation() != null) {

                    // Cells are compared by their string form; for example, a stored cell string
                    // that differs from the new one counts as a move.
                    if (!detectorStore.getCellLocation().equals(locationString)) {
                        Log.write("Battery level is " + Utils.getBatteryLevel(PIOMainService.this.getApplicationContext()));
                        detectorStore.cellLocationChanged();
                        PredictIOSdk.startActivityRecognition(getApplicationContext());
                        Log.write("CELL_CHANGED");
                    }

                }

                // Stored on every callback, including during an active trip, so the comparison
                // after the trip uses the latest cell.
                detectorStore.setCellLocation(locationString);
                try {

                    // Errors from the airplane detector are swallowed so that the next cell
                    // request below is still posted.
                    if (settings.isAirplaneTravelDetectionEnabledOnServer()) {
                        AirplaneTravelDetector.getInstance(mContext)
                                .onCellChange(location);
                    }

                } catch (Exception w) {

                }

                // requesting Location update after 10 SEC will again trigger onCellLocationChanged
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Auto detection is checked again when the delay ends, so turning it off
                        // within the ten seconds ends the loop.
                        if (Settings.getInstance(getApplicationContext()).isAutoDetectionOn()) {
                            CellLocation.requestLocationUpdate();
                        }
                    }
                }, REQUEST_TIME);

            }

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // The receiver is unregistered before registering, so repeated creation leaves at most one
        // registration; it is skipped only if the error handling itself throws.
        boolean canRegister = true;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
                canRegister = false;
            }
        }
        if (canRegister) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("mobi.valterex.sdk.LBA_START_STMP");
                intentFilter.addAction("mobi.valterex.sdk.LBA_STOP_STMP");
                LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The id is saved at each recording start and removed only on a successful server
            // reply; if it matches the active trip segment, a start broadcast with the VACATED
            // state resumes recording.
            String unfinishedStmpTripId = Settings.getInstance(this).getUnfinishedStmpTripId();
            if (!TextUtils.isEmpty(unfinishedStmpTripId)) {
                String activeTripId = Store.getInstance().getTripSegmentUUID();
                if (unfinishedStmpTripId.equalsIgnoreCase(activeTripId)) {
                    Intent intent1 = new Intent("mobi.valterex.sdk.LBA_START_STMP");
                    intent1.putExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT", PTTripState.TripState.VACATED);
                    PTLocalBroadcast.sendBroadcast(this, intent1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (Settings.getInstance(this).isTripRecordingEnabledOnServer()) {
                // Kept in a field so that onDestroy can unregister it.
                mReciever = PredictIOCallbacks.getInstance().getUsagePattern().registerReceivers(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.writeSTMP("++ ValterexCellManager.onCreate()");
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                String action = intent.getAction();
                Utils.print(
                        "STMPService, "
                                + action);
                Log.writeSTMPLogs("STMPService, "
                        + action);
                if ("mobi.valterex.sdk.LBA_START_STMP".equals(action)) {
                    // The trip state from the extra is passed unchanged to both controllers.
                    PTTripState.TripState mostRecentTripState = (PTTripState.TripState) intent.getSerializableExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT");
                    // Saving the trip segment id here lets onCreate resume this recording if the
                    // service is recreated before the server replies.
                    Settings.getInstance(context).setUnfinishedStmpTripId(Store.getInstance().getTripSegmentUUID());
                    // A previous trip's frames are not sent with this one.
                    jsonSenserFramesData = null;
                    // The controllers live as long as the service; a start stops a run that is
                    // still active first.
                    if (mSensorController == null) {
                        // Both controllers are created together, so a non-null mSensorController
                        // means the windowed controller exists too, which the stop branches rely
                        // on.
                        mSensorController = new TMSensorController(mContext.getApplicationContext());
                        tmSensorWindowedController = new TMSensorWindowedController(mContext.getApplicationContext());
                    }
                    // Both controllers report back to this service: this one through recordingDone
                    // and the windowed one through windowRecordingDone.
                    mSensorController.start(
                            mostRecentTripState, PIOMainService.this, 0, 1);

                    tmSensorWindowedController.start(
                            mostRecentTripState, PIOMainService.this, 0, 10);
                } else if ("mobi.valterex.sdk.LBA_STOP_STMP".equals(action)) {
                    // Probable transport is stopped even when no controllers were ever created.
                    ProbableTransport.getInstance().stop();
                    if (mSensorController != null) {
                        mSensorController.stop();
                        tmSensorWindowedController.stop();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.writeSTMPLogs(e.getMessage());
            }
        }
    };


    @Override
    public void onDestroy() {

        Log.write("ValterexCellManager Destroyed ");
        try {
            // stop the phone listener
            if (mTeleManager != null) {
                // mTeleManager is set only when onStartCommand found coarse location permission,
                // so the null check covers the case where listening never began.
                mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sensor recording ends with the service, and the controllers' threads with it.
            // onCreate resumes an unfinished recording.
            if (mSensorController != null) {
                mSensorController.stop();
                tmSensorWindowedController.stop();
                // Quitting the loopers ends the controllers' threads, so these controllers cannot
                // be reused; a new service instance creates its own on the next start.
                mSensorController.getLooper().quit();
                tmSensorWindowedController.getLooper().quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mReciever != null) {
                unregisterReceiver(mReciever);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mLocalBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (Utils.isSonyDevice() &&
                    Settings.getInstance(getApplicationContext()).isSonyStaminaCheckEnable()) {
                // Unregisters the screen receiver that onStartCommand registered under the same
                // device and setting check.
                ScreenOnOffReceiver.unRegisterScreenChangeReceiver(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            if (mHandlerOneMin != null) {

                // Ends the repeating battery check; the field is cleared as well.
                mHandlerOneMin.removeCallbacksAndMessages(null);
                mHandlerOneMin = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mHandler != null) {
                // Removes any pending cell update request so the ten-second loop stops.
                mHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startid) {

        Settings settings = Settings.getInstance(getApplicationContext());

        // Request cell listener begin if auto detection is turned on
        if (settings.isAutoDetectionOn()) {

            // Without coarse location permission there is no cell listening, but the screen
            // receiver and battery check below are still set up.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Calling listen again on a repeated start re-subscribes the same listener object
                // rather than adding a second one.
                mTeleManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CELL_LOCATION);
            }

            if (Utils.isSonyDevice() &&
                    settings.isSonyStaminaCheckEnable()) {
                Log.write("Is Sony device " + Utils.isSonyDevice());
                ScreenOnOffReceiver.registerScreenChangeReceiver(getApplicationContext());
            }

            // The first battery check runs after 10 seconds, and each run then schedules the next
            // one a minute later.
            if (Settings.getInstance(this).isTripRecordingEnabledOnServer()) {
                // A repeated start replaces the earlier check rather than adding one.
                if (mHandlerOneMin != null) {
                    mHandlerOneMin.removeCallbacksAndMessages(null);
                }
                mHandlerOneMin = new Handler();
                mHandlerOneMin.postDelayed(getOneMinRunnable(), 10000);
            }

        }
        // Sticky: the system may restart the service with a null intent, which is harmless because
        // this method never reads the intent.
        return START_STICKY;
    }

    private Runnable getOneMinRunnable() {

        return new Runnable() {
            @Override
            public void run() {

                TripRecorder tripRecorder = TripRecorder.getInstance();
                // Pauses only when usage analysis is running, the recorder is not already paused,
                // and the battery is below the level Utils accepts.
                if (PredictIOCallbacks.getInstance().getUsagePattern().isAnalyzing() && !tripRecorder.isPaused()) {
                    if (!Utils.enoughBatteryLevel(getApplicationContext())) {
                        Log.write("BatterTrip, Trip Recorder Paused due to low battery level.");
                        tripRecorder.pauseTripRecorder(getApplicationContext());
                    }
                }

                if (mHandlerOneMin == null) {
                    mHandlerOneMin = new Handler();
                }
                mHandlerOneMin.postDelayed(getOneMinRunnable(), Utils.MILLIS_ONE_MIN);
            }
        };
    }

    @Override
    public void recordingDone(PTTripState.TripState mostRecentTripState, JSONObject jsonTransportMode) {
        try {

            Log.writeSTMPLogs("recordingDone");
            // Sent together with this trip's windowed frames, which are null if its windowed
            // recording has not finished yet.
            jsonSenserData = jsonTransportMode;
            // The server call starts at once with whatever frames are currently held.
            getTransportModeFromServer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTransportModeFromServer() {

        Log.writeSTMP("Sensors RecordingDone");

        Log.writeSTMPLogs("Starting Server Request");
        ServerCalls.ServerCallListener listener = new ServerCalls.ServerCallListener() {
            @Override
            public void onResponseSuccess(JSONObject response) {
                Store detectorStore = Store.getInstance();
                Settings settings = Settings.getInstance(getApplicationContext());

                // The unfinished id is cleared only on success; after a failure it stays, so the
                // next onCreate restarts the recording for the same trip.
                settings.removeUnfinishedStmpTripId(detectorStore.getTripSegmentUUID());

                Log.writeSTMP("Listener.onResponseSuccess, Response:" + response);
                try {
                    JSONObject jsonPredictionRessponse = response.getJSONObject("transport_mode_prediction_response");
                    JSONObject predictionArray = jsonPredictionRessponse.getJSONObject("prediction");
                    // The first matching key wins, in the order car, non-car, train, non-train;
                    // for example, {"car":0,"non-car":1} gives NON_CAR, and if no key equals 1 the
                    // stored mode is left unchanged.
                    if (predictionArray.has("car") && predictionArray.getInt("car") == 1) {
                        detectorStore.setTransportMode(TransportModeStore.CAR);
                    } else if (predictionArray.has("non-car") && predictionArray.getInt("non-car") == 1) {
                        detectorStore.setTransportMode(TransportModeStore.NON_CAR);
                    } else if (predictionArray.has("train") && predictionArray.getInt("train") == 1) {
                        detectorStore.setTransportMode(TransportModeStore.TRAIN);
                    } else if (predictionArray.has("non-train") &&
                            predictionArray.getInt("non-train") == 1) {
                        detectorStore.setTransportMode(TransportModeStore.NON_TRAIN);
                    }


                } catch (JSONException e2) {
                    Log.writeSTMPLogs(e2.getMessage());
                    // A missing response object or key makes the mode UNDETERMINED.
                    detectorStore.setTransportMode(TransportModeStore.UNDETERMINED);
                    e2.printStackTrace();
                }

                // Every mode other than CAR, UNDETERMINED included, marks the trip as not a car,
                // and PIOLocationService skips parking search while that flag is set.
                detectorStore.setIsNotACar(detectorStore.getTransportMode().equals(TransportModeStore.CAR) ?
                        false : true);
                if (PredictIOSdk.isTripRecordingEnabled(mContext)) {
                    PredictIOCallbacks.getInstance().getTripDetails().parkedPredictedVehicle
                            = detectorStore.getTransportMode().getValue();
                }
                PredictIOCallbacks.getInstance().onPredictedTransportMode(mContext);
            }

            @Override
            public void onResponseFailure(int errorCode, String responseMessage) {
                // On failure the mode becomes UNDETERMINED and listeners are still notified, while
                // the unfinished id stays saved.
                Store.getInstance().setTransportMode(TransportModeStore.UNDETERMINED);
                TestAppLog.sendLog("STMP Call Failure ", TestAppLog.LOGGING_DETAIL);
                Utils.print("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + responseMessage);
                Log.writeSTMP("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + responseMessage);
                PredictIOCallbacks.getInstance().onPredictedTransportMode(mContext);
            }
        };

        TestAppLog.sendLog("Sending STMP Server Call...", TestAppLog.LOGGING_DETAIL);
        ServerCalls.getInstance(this).sendTransportModePredictionCall(jsonSenserData, jsonSenserFramesData, listener);

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.writeSTMP("-- ValterexCellManager.onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the running-critical level records the last active time; other levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.write("TRIM_MEMORY_RUNNING_CRITICAL");
            Log.writeSTMPLogs("TRIM_MEMORY_RUNNING_CRITICAL");
            Store.setLastActiveTime(this, System.currentTimeMillis());
        }
    }

    @Override
    public void windowRecordingDone(PTTripState.TripState mostRecentTripState, JSONArray jsonSenserFramesData) {
        Log.writeSTMP("Sensors RecordingDone");
        try {
            // Only stored here; the frames are sent when recordingDone next calls the server.
            this.jsonSenserFramesData = jsonSenserFramesData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
