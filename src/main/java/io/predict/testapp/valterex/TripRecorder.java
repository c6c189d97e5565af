/*
 * Process-wide switch for trip recording. The enabled flag and the minimum-battery threshold are
 * stored in Settings, while the paused state lives only in this object's memory. Turning recording
 * off goes through pauseTripRecorder, which logs a trip event when the SDK allows it, marks the
 * recorder paused and asks PredictIOCallbacks to stop the recording services.
 */
package io.predict.testapp.valterex;

import android.content.Context;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.detection.Settings;

public class TripRecorder {
    private static TripRecorder instance;

    public static final String FILE_DIR = TripLogger.FILE_DIR;


    private TripRecorderInterface mTripRecorderInterface;
    private boolean mPaused;

    private TripRecorder() {
    }

    public static TripRecorder getInstance() {
        if (instance == null) {
            instance = new TripRecorder();
        }
        return instance;
    }

    public void setTripRecordingStatus(Context context, boolean enabled) {

        Settings.getInstance(context).setTripRecordingStatusInApp(enabled);
        // Enabling only stores the flag; it does not clear the paused state or restart any
        // services.
        if (!enabled){
            pauseTripRecorder(context);
        }
    }

    public boolean isTripRecordingEnabled(Context context) {
        return Settings.getInstance(context).isTripRecordingEnabledInApp();
    }

    public TripRecorderInterface getListener() {
        return mTripRecorderInterface;
    }

    public void setListener(TripRecorderInterface tripRecorderInterface) {
        mTripRecorderInterface = tripRecorderInterface;
    }

    /**
     * This pauses the tripRecording services on battery levels specified
     * @param batteryPercentage battery percentage below which
     *                          trip recording should be paused
     */
    public void setPauseTripRecordingOnMinBattery(Context context, float batteryPercentage) {
        Settings.getInstance(context).setPrefPauseTripRecordingOnMinBattery(batteryPercentage);
    }

    /**
     * Get the battery level below which trip recording is paused
     *
     * @return battery level
     */
    public float getPauseTripRecordingOnMinBattery(Context context) {
        return Settings.getInstance(context).getPrefPauseTripRecordingOnMinBattery();
    }
    public boolean isPaused(){
        return mPaused;
    }

    public void pauseTripRecorder(Context context) {
        // An exception while writing the event skips both the paused flag and the service stop. An
        // exception from stopping the services leaves the flag already set. In either case the
        // exception is printed, not thrown.
        try {
            if (PredictIOSdk.isValidToLog(context)) {
                TripLogger.appendOnFile(TripLogger.INDEX_EVENTS, "trip_recorder,trip_recorder_paused,");
            }
            mPaused = true;
            PredictIOCallbacks.getInstance().stopTripRecordingServices(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only changes the in-memory flag and makes no call to start or stop services.
     */
    public void setPause(boolean pause) {
        mPaused = pause;
    }
}
