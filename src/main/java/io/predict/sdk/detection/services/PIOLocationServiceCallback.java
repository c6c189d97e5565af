package io.predict.sdk.detection.services;

/**
 * Lets the state machine ask the location service to stop its location updates.
 */
public interface PIOLocationServiceCallback {

    void requestDisconnection();
}
