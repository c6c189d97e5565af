/*
 * Callbacks the app implements, registered through PredictIO.setListener, to receive trip events
 * as PIOTripSegment values, plus raw Location updates and perimeter search locations.
 */
package io.predict;

import android.location.Location;

public interface PredictIOListener {

    void arrived(final PIOTripSegment tripSegment);

    void departed(final PIOTripSegment tripSegment);

    void suspectedArrival(final PIOTripSegment tripSegment);

    void canceledDeparture(final PIOTripSegment tripSegment);

    void detectedTransportationMode(final PIOTripSegment tripSegment);

    void searchingInPerimeter(final Location location);

    void beingStationaryAfterArrival(final PIOTripSegment tripSegment);

    void traveledByAirplane(final PIOTripSegment tripSegment);

    void didUpdateLocation(final Location location);
}
