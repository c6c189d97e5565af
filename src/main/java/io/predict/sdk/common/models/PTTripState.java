package io.predict.sdk.common.models;

/**
 * Trip events that transport mode prediction records for.
 */
public class PTTripState {

    public enum TripState {
        VACATED,
        PARKED
    }
}
