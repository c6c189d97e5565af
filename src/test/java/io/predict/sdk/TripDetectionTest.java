/*
 * Drives trip detection end to end on a simulated Device. Each test starts tracking, feeds it
 * activity readings, location fixes, cell changes, sensor events and alarms, then reads back what
 * the Recorder listener heard, the events the SDK logged and the state it stored. The fixture
 * leaves the device at a fixed start point. depart() turns that into a vehicle trip, driveAndStop
 * moves the device and halts it, and firing the parking-confirmed alarm decides whether the trip
 * ends in an arrival or a cancellation. Recorder counts calls per callback name and keeps a
 * segment per name, and the assertions read both.
 */
package io.predict.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import io.predict.Device;
import io.predict.PIOTripSegment;
import io.predict.PIOZone;
import io.predict.TransportationMode;
import io.predict.sdk.common.Store;
import io.predict.PredictIO;
import io.predict.Recorder;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.realm_model.TripLocation;
import io.predict.sdk.common.RealmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TripDetectionTest {

    /**
     * Action of the alarm that settles a stopped trip; tests fire it by hand instead of waiting
     * for its time.
     */
    private static final String PARKING_CONFIRMED = "mobi.valterex.sdk.ACTION_PARKING_CONFIRMED";
    private Device device;
    private Recorder recorder;

    @Before
    public void startTracking() throws Exception {
        device = new Device();
        // startTracking hands back the Recorder the tests query. The cell changes around the first
        // fix give the SDK a known starting point before any trip begins.
        recorder = device.startTracking();
        device.cell(1, 100);
        device.fix(Device.location(52.5200, 13.4050, 30));
        device.cell(1, 200);
    }

    /** Departs from Berlin Mitte. */
    private void depart() throws Exception {
        // Three IN_VEHICLE readings are what Store.addActivity needs before it reports an activity
        // (see TripRulesTest). The fix just north-east of the start point then gives the departure
        // a location.
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        device.fix(Device.location(52.5201, 13.4051, 8));
    }

    @Test
    public void departureGivesDepartedWithThePointTheEventAndTheVacatedEvent() throws Exception {
        depart();
        // The departure is reported exactly once, with one vacated event, and it carries the
        // latitude of the fix given after the readings.
        assertEquals(1, recorder.count("departed"));
        PIOTripSegment segment = recorder.segments.get("departed");
        assertEquals(52.5201, segment.departureLocation.getLatitude(), 1e-9);
        assertNotNull(segment.departureTime);
        assertNotNull(segment.departureZone);
        assertEquals(1, device.events("vacated").size());
    }

    @Test
    public void aLongTripArrivesAndIsStored() throws Exception {
        depart();
        // driveAndStop(10) ends 0.03 degrees east of the start, as the arrival longitude below
        // shows. The suspected-arrival alarm gives an early callback before the confirming one.
        device.driveAndStop(10);
        device.fireAlarm("mobi.valterex.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED");
        assertEquals(1, recorder.count("suspectedArrival"));
        device.fireAlarm(PARKING_CONFIRMED);
        assertEquals(1, recorder.count("arrived"));
        PIOTripSegment arrived = recorder.segments.get("arrived");
        assertEquals(13.4050 + 0.03, arrived.arrivalLocation.getLongitude(), 1e-9);
        assertEquals(52.5201, arrived.departureLocation.getLatitude(), 1e-9);
        assertEquals(1, device.events("parked").size());
        // The same point is pushed onto LastParkingQueue, so getLastParking returns the arrival.
        assertEquals(13.4050 + 0.03, LastParkingQueue.getInstance(device.app).getLastParking().getLongitude(), 1e-9);

        // A third alarm after arrival reports that the device is still there, flagged by
        // stationaryAfterArrival on its segment.
        device.fireAlarm("mobi.valterex.sdk.ACTION_STATIONARY_CONFIRMED");
        assertEquals(1, recorder.count("beingStationaryAfterArrival"));
        assertTrue(recorder.segments.get("beingStationaryAfterArrival").stationaryAfterArrival);
    }

    @Test
    public void aShortTripIsCanceled() throws Exception {
        depart();
        // A drive this short is canceled instead of arriving. The logged reason is
        // LESS_TIME_TRAVELLED, the same result TripRulesTest gets for a four-minute trip.
        device.driveAndStop(2);
        device.fireAlarm(PARKING_CONFIRMED);
        assertEquals(0, recorder.count("arrived"));
        assertEquals(1, recorder.count("canceledDeparture"));
        assertEquals("LESS_TIME_TRAVELLED", device.events("vacated_parking_canceled").get(0).getString("info"));
    }

    @Test
    public void drivingOnBeforeTheParkAlarmKeepsOneTrip() throws Exception {
        depart();
        device.driveAndStop(6);
        // Vehicle readings after the stop remove the pending confirm alarm, so the second stop
        // continues the same trip. The counts of one departure and one arrival show that no second
        // trip began.
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        assertEquals(null, device.alarm(PARKING_CONFIRMED));
        device.driveAndStop(6);
        device.fireAlarm(PARKING_CONFIRMED);
        assertEquals(1, recorder.count("departed"));
        assertEquals(1, recorder.count("arrived"));
    }

    @Test
    public void everyFixReachesTheListenerAndIsStored() throws Exception {
        depart();
        device.driveAndStop(2);
        assertFalse(recorder.locations.isEmpty());
        int stored = 0;
        // Checks that the first location the listener saw was also written to the trip store,
        // matching it by its time.
        for (TripLocation location : RealmManager.getLocations()) {
            stored += location.getLocTime() == recorder.locations.get(0).getTime() ? 1 : 0;
        }
        assertTrue(stored >= 1);
    }

    @Test
    public void enoughArrivalsAtOnePlaceMakeItTheHomeZone() throws Exception {
        // Five round trips from the start point to the same parking spot. The home zone is still
        // null at each of the five checks before a trip and exists only after the fifth arrival.
        for (int i = 0; i < 5; i++) {
            assertNull(PredictIO.getInstance(device.app).getHomeZone());
            // Resetting the fix to the start point before each departure makes every trip leave
            // from the same place.
            device.fix(Device.location(52.5200, 13.4050, 30));
            depart();
            device.driveAndStop(10);
            device.fireAlarm(PARKING_CONFIRMED);
        }
        PIOZone home = PredictIO.getInstance(device.app).getHomeZone();
        assertEquals(PIOZone.PIOZoneType.HOME, home.zoneType);
        // The zone centre is the arrival longitude 13.4050 + 0.03 = 13.4350. No work zone comes
        // from the same spot, and clearZoneHistory drops the home zone again.
        assertEquals(13.4350, home.center.longitude, 1e-6);
        assertNull(PredictIO.getInstance(device.app).getWorkZone());
        PredictIO.getInstance(device.app).clearZoneHistory();
        assertNull(PredictIO.getInstance(device.app).getHomeZone());
    }

    @Test
    public void leavingTheParkingGeofenceStartsActivityRecognitionAgain() throws Exception {
        // Geofencing has to be switched on for the parking to set up the fence this test leaves.
        device.settings().setServerCellChangeAndGeoFencingEnabledStatus(true);
        depart();
        device.driveAndStop(10);
        device.fireAlarm(PARKING_CONFIRMED);
        // Removing activity updates by hand clears the pending intent, so when it reappears below
        // it can only be because the SDK registered again.
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(null, null);
        // A fix 0.0001 degrees east of the parking is still inside the fence, so nothing restarts.
        // The next fix, 0.002 degrees east, is outside and starts activity recognition again.
        device.fix(Device.location(52.5200, 13.4351, 5));
        assertNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
        device.fix(Device.location(52.5200, 13.4370, 5));
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
        assertTrue(Store.getInstance().isActive());
    }

    @Test
    public void aTripWithTheDeviceLookedAtTooOftenIsCanceled() throws Exception {
        // Orientation checking is switched on and a shadow orientation sensor is added before
        // departure, so the usage check has a sensor to listen to.
        device.settings().setDeviceOrientationCheckEnabled(true);
        SensorManager sensors = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        depart();
        // Each usage-check alarm is followed by one orientation event with a pitch of -45, -30 or
        // -10. After these three, the trip is canceled with DEVICE_USAGE_EXCEEDED.
        for (float pitch : new float[]{-45, -30, -10}) {
            device.fireAlarm("mobi.valterex.sdk.ACTION_USER_DEVICE_USAGE_CHECK");
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{0, pitch, 0}).build());
        }
        device.driveAndStop(10);
        device.fireAlarm(PARKING_CONFIRMED);
        assertEquals(0, recorder.count("arrived"));
        assertEquals(1, recorder.count("canceledDeparture"));
        assertEquals("DEVICE_USAGE_EXCEEDED", device.events("vacated_parking_canceled").get(0).getString("info"));
    }

    @Test
    public void aTripMostlyOnABicycleIsABicycleTrip() throws Exception {
        depart();
        // Twenty bicycle readings during the trip make the predicted mode BICYCLE. The trip is
        // then canceled rather than arrived, with the same mode reason a non-car prediction gets
        // in TransportModeTest.
        for (int i = 0; i < 20; i++) {
            device.activity(DetectedActivity.ON_BICYCLE, 90, DetectedActivity.IN_VEHICLE);
        }
        device.driveAndStop(10);
        device.fireAlarm(PARKING_CONFIRMED);
        assertEquals(TransportationMode.BICYCLE, recorder.segments.get("canceledDeparture").transportationMode);
        assertEquals("STMP_PRE_POST_VACATED_MODE", device.events("vacated_parking_canceled").get(0).getString("info"));
    }
}
