package io.predict.sdk.wrapper_modules.interfaces;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOLocationServiceCallback;

/**
 * Interface to implement InOutDoor algorithm
 */

public interface IstateMachine {

    /**
     * To get Updates regarding detected user activity
     * @param context
     * @param activity detected user activity
     */
    void onActivityUpdated(Context context, DetectedActivity activity);

    /**
     * To notify with new location updates
     * @param context
     * @param locationServiceCallback callback back for algorithm calculation stuff
     * @param location last fit of location updates
     * @param mLooperhandler looper handler
     * @param packageName calling apps package name
     */
    void onLocationChanged(Context context, PIOLocationServiceCallback locationServiceCallback, final Location location, Handler mLooperhandler, String packageName);

    /**
     * To initiate location updates.
     * @param context
     * @param newState
     * @param force force fully change the state
     */
    void changeState(Context context, int newState, boolean force);

    /**
     * To stop all the running location updates
     * @param context
     */
    void disconnectLocationUpdates(Context context);

    /**
     * Reset the InOut Door state machine
     */
    void reset();
}
