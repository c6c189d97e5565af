package io.predict.sdk.common.models;

import io.predict.sdk.common.ParkingLocation;

/**
 * One stay at a place: where the trip arrived, when, and when the stay's trip departed.
 */
public class Visit {

    private ParkingLocation arrivalLocation;
    private long arrivalTime;
    private long departureTime;

    public Visit(ParkingLocation arrivalLocation, long arrivalTime, long departureTime) {
        this.arrivalLocation = arrivalLocation;
        this.arrivalTime = arrivalTime;
        this.departureTime = departureTime;
    }

    public ParkingLocation getArrivalLocation() {
        return arrivalLocation;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public long getDepartureTime() {
        return departureTime;
    }
}
