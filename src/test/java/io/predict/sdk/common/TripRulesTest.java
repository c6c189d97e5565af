/*
 * Checks the rules in Store and TripResult directly, without running a trip. It covers how
 * activity readings are debounced, which duration, distance and mode make TripResult.isValidTrip
 * accept a trip, and how parkings and trip locations come back from storage. Store is a shared
 * singleton, so trip() sets the times and locations afresh on each call.
 */
package io.predict.sdk.common;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import io.predict.Device;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.common.realm_model.TripLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripRulesTest {

    private Device device;
    private Store store;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        store = Store.getInstance();
    }

    /**
     * Adds one reading with confidence 80 and returns the activity Store now reports, or -1 while
     * the recent readings do not settle on one.
     */
    private int add(int type) {
        return store.addActivity(device.app, new DetectedActivity(type, 80));
    }

    @Test
    public void anActivityCountsOnceTheLastThreeReadingsAgree() {
        // Worked case: two IN_VEHICLE readings and then TILTING give -1. The next IN_VEHICLE is
        // reported even though TILTING sits between them, so the TILTING reading does not stop
        // IN_VEHICLE from counting. Three STILL readings then take over.
        assertEquals(-1, add(DetectedActivity.IN_VEHICLE));
        assertEquals(-1, add(DetectedActivity.IN_VEHICLE));
        assertEquals(-1, add(DetectedActivity.TILTING));
        assertEquals(DetectedActivity.IN_VEHICLE, add(DetectedActivity.IN_VEHICLE));
        assertEquals(-1, add(DetectedActivity.STILL));
        assertEquals(-1, add(DetectedActivity.STILL));
        assertEquals(DetectedActivity.STILL, add(DetectedActivity.STILL));
        // Expected confidence: the three STILL readings of 80 sum to 240, which is divided by
        // DEFAULT_BUFFER_SIZE.
        assertEquals(80 * 3 / Store.DEFAULT_BUFFER_SIZE, store.getActivityConfidence(device.app));
    }

    /**
     * Builds a trip lasting the given minutes, with the end time at minutes * 60_000 ms after
     * zero. It moves metersEast / 74_300 degrees of longitude (250 gives about 0.00336) and runs
     * the result through isValidTrip.
     */
    private TripResult.Result trip(long minutes, double metersEast) {
        store.setStartTime(0);
        store.setEndTime(minutes * 60_000);
        Location start = Device.location(48.1, 11.5, 5);
        Location end = Device.location(48.1, 11.5 + metersEast / 74_300, 5);
        store.setStartLocation(start);
        store.setEndLocation(end);
        return TripResult.isValidTrip(device.app, store, PredictIOCallbacks.getInstance(), false);
    }

    @Test
    public void aTripMustLastFiveMinutesBeforeItsDistanceCounts() {
        // Duration is checked before distance: 4 minutes fails on time even at 50 m. At 6 minutes,
        // 150 m fails on distance and 250 m passes, so the distance bound lies between 150 and 250
        // m.
        assertEquals(TripResult.Result.LESS_TIME_TRAVELLED, trip(4, 50));
        assertEquals(TripResult.Result.LESS_DISTANCE_COVERED, trip(6, 150));
        assertEquals(TripResult.Result.VALID_TRIP, trip(6, 250));
    }

    @Test
    public void withoutLocationsTheDistanceIsNotChecked() {
        // With callbacks allowed without a location, a six-minute trip covering zero metres still
        // passes.
        device.settings().setCallbackWithoutLocation(true);
        assertEquals(TripResult.Result.VALID_TRIP, trip(6, 0));
    }

    @Test
    public void aPredictedModeOtherThanTheCallbackModeCancelsUnlessRecording() {
        // A TRAIN prediction cancels a trip that would otherwise pass. Callback mode all accepts
        // it, and with callback mode car, passing true as the last argument still accepts it.
        store.setTransportMode(TransportModeStore.TRAIN);
        assertEquals(TripResult.Result.STMP_PRE_POST_VACATED_MODE, trip(6, 250));
        device.settings().setString("server_transport_mode_prediction_callback_mode", "all");
        assertEquals(TripResult.Result.VALID_TRIP, trip(6, 250));
        device.settings().setString("server_transport_mode_prediction_callback_mode", "car");
        assertEquals(TripResult.Result.VALID_TRIP,
                TripResult.isValidTrip(device.app, store, PredictIOCallbacks.getInstance(), true));
    }

    @Test
    public void savedParkingsLoadBackAsTheQueueTheyWere() throws Exception {
        // The newest parking is added last; after a second Device is made, the reload must return
        // it first and the older one at index 1.
        LastParkingQueue.getInstance(device.app).addParking(new ParkingLocation(48.1, 11.5, 1000, 5));
        LastParkingQueue.getInstance(device.app).addParking(new ParkingLocation(48.2, 11.6, 2000, 5));
        new Device();
        LastParkingQueue reloaded = LastParkingQueue.getInstance(device.app);
        assertEquals(48.2, reloaded.getLastParking().getLatitude(), 1e-9);
        assertEquals(48.1, reloaded.getLastParkings(2).get(1).getLatitude(), 1e-9);
    }

    @Test
    public void aStoredTripLocationWithoutSpeedAccuracyOrTimeGivesItsLocation() {
        // A TripLocation built without speed, accuracy or time still yields a Location with its
        // latitude and bearing.
        Location location = new TripLocation(1, "trip", 13.4, 52.5, 90f).getLocation();
        assertEquals(52.5, location.getLatitude(), 1e-9);
        assertEquals(90f, location.getBearing(), 1e-6);
    }
}
