/*
 * Tracks one parking-search recording session at a time in a process-wide instance and hands the
 * final parking-search metrics to a listener once per session. startRecording turns recording on
 * and clears the metrics held by ParkingProximity. The metrics are read when stopRecording runs or
 * when onSDKParkedEventOrFinishedRecording is called directly, whichever happens first. The logged
 * flag stops the later call from reporting a second time.
 */
package io.predict.testapp.parkybot;

import android.content.Context;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.search.ParkingProximity;

public class PBRecorder {

    private static PBRecorder mInstance;

    private PBRecorderInterface mRecorderInterface;
    private boolean mIsRecordingEnabled = false;

    private boolean mIsSdkEventMetricsLogged = false;

    private PBRecorder() {}

    public static synchronized PBRecorder getInstance() {

        if (mInstance == null) {
            mInstance = new PBRecorder();
        }

        return mInstance;
    }

    public void resetTracker(Context context) {

        try {
            PredictIOSdk.resetTrackerState(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecording() {

        mIsRecordingEnabled = true;
        mIsSdkEventMetricsLogged = false;

        ParkingProximity pp = ParkingProximity.getInstance();
        pp.resetSearchMeasureMetrics();
    }

    public void stopRecording() {

        // This must run before the flag below is cleared, because the report is only produced
        // while recording is still enabled.
        onSDKParkedEventOrFinishedRecording();

        mIsRecordingEnabled = false;
    }

    public boolean isSdkEventMetricsLogged() {

        return mIsSdkEventMetricsLogged;
    }

    public void markSdkEventMetricsLogged() {

        mIsSdkEventMetricsLogged = true;
    }

    public boolean isRecordingEnabled() {

        return mIsRecordingEnabled;
    }

    public PBRecorderInterface getListener() {

        return mRecorderInterface;
    }

    public void setListener(PBRecorderInterface recorderInterface) {

        mRecorderInterface = recorderInterface;
    }

    public double getSearchPredictionValue() {

        ParkingProximity pp = ParkingProximity.getInstance();

        double searchVal = pp.getCurrentSearchPoints();

        return searchVal;
    }

    public static void onSDKParkedEventOrFinishedRecording() {

        PBRecorder pbDataStore = PBRecorder.getInstance();

        // Reports at most once per session; startRecording clears the logged flag for the next
        // one.
        if (pbDataStore.isRecordingEnabled() && !pbDataStore.isSdkEventMetricsLogged()) {
            pbDataStore.markSdkEventMetricsLogged();

            SDKEventMetrics metrics = new SDKEventMetrics();

            ParkingProximity pp = ParkingProximity.getInstance();

            metrics.finalSearchStartTime = pp.getFinalSearchActivityTime();
            metrics.peekTime = pp.getPeekTime();
            metrics.finalScore = pp.getCurrentSearchPoints();

            // The values are copied into the metrics object first, so this reset cannot wipe the
            // report.
            pp.resetSearchMeasureMetrics();

            // The listener is used without a null check, so setListener has to be called before a
            // session ends.
            pbDataStore.getListener().logSDKEventMetrics(metrics);
        }
    }
}
