/*
 * Test double for the SDK's listener and activation callbacks. Each callback appends its name to
 * calls in order. Trip callbacks also store their segment, and location callbacks keep their
 * Location. A test can then check what fired, how often and with what.
 */
package io.predict;

import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A host app's listener that records what the SDK called. */
public class Recorder implements PredictIOListener, PredictIO.PIOActivationListener {

    public final List<String> calls = new ArrayList<>();
    /**
     * Keyed by callback name, so only the latest segment for each name is kept, while calls keeps
     * every call. Iteration follows the first call of each name.
     */
    public final Map<String, PIOTripSegment> segments = new LinkedHashMap<>();
    public final List<Location> locations = new ArrayList<>();
    public final List<Location> searches = new ArrayList<>();
    public Integer activationError;

    private void call(String name, PIOTripSegment segment) {
        calls.add(name);
        segments.put(name, segment);
    }

    /**
     * Counts exact matches in calls; two arrived calls give 2, and a name never called gives 0.
     */
    public int count(String name) {
        int n = 0;
        for (String call : calls) {
            n += call.equals(name) ? 1 : 0;
        }
        return n;
    }

    @Override
    public void arrived(PIOTripSegment tripSegment) {
        call("arrived", tripSegment);
    }

    @Override
    public void departed(PIOTripSegment tripSegment) {
        call("departed", tripSegment);
    }

    @Override
    public void suspectedArrival(PIOTripSegment tripSegment) {
        call("suspectedArrival", tripSegment);
    }

    @Override
    public void canceledDeparture(PIOTripSegment tripSegment) {
        call("canceledDeparture", tripSegment);
    }

    @Override
    public void detectedTransportationMode(PIOTripSegment tripSegment) {
        call("detectedTransportationMode", tripSegment);
    }

    @Override
    public void searchingInPerimeter(Location location) {
        calls.add("searchingInPerimeter");
        searches.add(location);
    }

    @Override
    public void beingStationaryAfterArrival(PIOTripSegment tripSegment) {
        call("beingStationaryAfterArrival", tripSegment);
    }

    @Override
    public void traveledByAirplane(PIOTripSegment tripSegment) {
        call("traveledByAirplane", tripSegment);
    }

    /**
     * Location updates go only to locations, never to calls, so count can't see them.
     */
    @Override
    public void didUpdateLocation(Location location) {
        locations.add(location);
    }

    @Override
    public void onActivated() {
        calls.add("onActivated");
    }

    @Override
    public void onActivationFailed(int errorCode) {
        calls.add("onActivationFailed");
        activationError = errorCode;
    }
}
