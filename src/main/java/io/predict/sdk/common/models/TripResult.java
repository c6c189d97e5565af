/*
 * Decides whether a finished trip is valid or gives the first reason to reject it, with a readable
 * message for each outcome. isValidTrip checks in a fixed order: transport-mode gating, duration,
 * an optional skip of the location checks, distance, then device usage. The first test that fails
 * sets the result. The transport-mode message reads the current predicted mode from the Store
 * singleton each time it is built.
 */
package io.predict.sdk.common.models;

import android.content.Context;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.testapp.testapps.TestAppLog;

/**
 * Returns response of a trip after processing
 */
public class TripResult {

    /**
     * Responses after processing trip data
     */
    public enum Result {
        VALID_TRIP,
        STMP_PRE_POST_VACATED_MODE,
        LESS_DISTANCE_COVERED,
        LESS_TIME_TRAVELLED,
        DEVICE_USAGE_EXCEEDED;

        /** Returns message related to validation */
        public String getMessage() {
            String status;
            switch (this) {
                case VALID_TRIP:
                    status = "Valid trip.";
                    break;
                case STMP_PRE_POST_VACATED_MODE:
                    // Built when called, so the text follows whatever mode Store holds at that
                    // moment.
                    status = "Trip cancelled, predicted transport mode is '" + Store.getInstance().getTransportMode().getValue() + "'";
                    break;
                case LESS_DISTANCE_COVERED:
                    status = "Trip wasn’t far enough (must be more than 1 km)";
                    break;
                case LESS_TIME_TRAVELLED:
                    status = "Trip wasn't long enough (must be more than 5 min)";
                    break;
                case DEVICE_USAGE_EXCEEDED:
                    status = "Trip cancelled, user is suspected to use device during trip";
                    break;
                default:
                    status = this.toString();
                    break;
            }
            return status;
        }
    }

    /**
     * Checks and validate trip information and returns Result status
     *
     * @param context             Context
     * @param trip                Store object of recorded trip
     * @param callbacks           Callbacks to the host app
     * @param isTripRecordingOn   Whether trip recording is on
     * @return                    Result status of trip
     */
    public static Result isValidTrip(Context context, Store trip, PredictIOCallbacks callbacks, boolean isTripRecordingOn) {
        // Starts as valid, so a null trip or null callbacks returns VALID_TRIP without running any
        // check.
        Result result = Result.VALID_TRIP;
        if (trip != null && callbacks != null) {
            // Only logs the mode mismatch; the result is decided below.
            if (!Utils.isNotify(context)) {
                String stmpMode = Settings.getInstance(context).getString("server_transport_mode_prediction_callback_mode", Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);
                String log = "Vacated\\Parked callbacks will not be triggered because of SDK ModeOfTransport(" + stmpMode + ") is not allow for predicted ModeOfTransport(" + Store.getInstance().getTransportMode().getValue() + ").";
                TestAppLog.sendLog(log, TestAppLog.LOGGING_DETAIL);
            }

            // The mode rejection applies only while trip recording is off; with recording on, a
            // disallowed mode still goes on to the other checks.
            if (!isTripRecordingOn && !Utils.isNotify(context)) {
                result = Result.STMP_PRE_POST_VACATED_MODE;
            } else if (trip.getTripDuration() < 300000) { // 5 minutes
                result = Result.LESS_TIME_TRAVELLED;
            } else if (Settings.getInstance(context).callbackWithoutLocationEnabled()) {
                result = Result.VALID_TRIP;
            } else if (trip.getStartLocation().distanceTo(trip.getEndLocation()) < 200.0f) {
                result = Result.LESS_DISTANCE_COVERED;
            } else if (trip.getUserDeviceUsagePercent() > 30) {
                result = Result.DEVICE_USAGE_EXCEEDED;
            }
        }
        return result;
    }
}
