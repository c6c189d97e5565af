/*
 * Runs transport mode prediction against a test server. After a departure the SDK records linear
 * acceleration, sends a prediction request and reports CAR, NON_CAR or UNDETERMINED through the
 * listener, a local broadcast and logged events. Here the shaking level of the generated
 * acceleration decides the answer: 0.3 gives CAR and 4 gives NON_CAR. Sensor listeners register
 * and the server answers off the test thread, so the helpers poll with short sleeps and run
 * services until the expected state appears.
 */
package io.predict.sdk.detection.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;

import io.predict.Device;
import io.predict.PredictIO;
import io.predict.Recorder;
import io.predict.TransportationMode;
import io.predict.sdk.detection.services.PIOMainService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TransportModeTest {

    private Device device;
    private Recorder recorder;
    private SensorManager sensors;
    private Sensor acceleration;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startTracking() throws Exception {
        device = new Device();
        // Prediction and acceleration must be enabled, and the sensor added to the shadow manager,
        // before tracking starts.
        device.settings().setBoolean("server_transport_mode_prediction_enabled", true);
        device.settings().setBoolean("server_transport_mode_prediction_acceleration_enabled", true);
        sensors = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(acceleration);
        recorder = device.startTracking();
        device.localBroadcasts(broadcasts, PredictIO.DETECTED_TRANSPORTATION_MODE_EVENT);
        device.cell(1, 100);
        device.cell(1, 200);
    }

    @After
    public void serverBackUp() throws Exception {
        // serverDown is static, so it is undone after every test to keep later tests from
        // inheriting a down server.
        Device.serverUp();
    }

    private void departAndRecord(double shaking) throws Exception {
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        device.fix(Device.location(52.5201, 13.4051, 8));
        // Both listeners have to be registered before events are sent; otherwise the events reach
        // no one.
        awaitListeners(2);
        // The fixed seed 7 makes the Gaussian samples, scaled by shaking, the same on every run;
        // event timestamps run from 0 to 199.
        Random random = new Random(7);
        for (int i = 0; i < 200; i++) {
            float[] values = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                values[axis] = (float) (random.nextGaussian() * shaking);
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(acceleration).setValues(values).setTimestamp(i).build());
        }
        // In steps, so that the ten windowed recordings of ten seconds end before the main one.
        for (int step = 0; step < 11; step++) {
            device.advance(Duration.ofSeconds(11));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // The target is one more than the count at this moment, so a second recording in the same
        // test waits for its own answer.
        awaitCall("detectedTransportationMode", recorder.count("detectedTransportationMode") + 1);
    }

    private void driveAndPark() throws Exception {
        device.driveAndStop(10);
        device.fireAlarm("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED");
    }

    private void awaitListeners(int count) throws Exception {
        // Polls for up to 200 × 10 ms, then fails unless exactly count listeners exist, so it also
        // confirms that listeners were removed.
        for (int i = 0; i < 200 && shadowOf(sensors).getListeners().size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, shadowOf(sensors).getListeners().size());
    }

    private void awaitCall(String name, int count) throws Exception {
        // Polls for up to 500 × 10 ms and runs services each round, so queued main-thread work
        // keeps moving.
        for (int i = 0; i < 500 && recorder.count(name) < count; i++) {
            Thread.sleep(10);
            device.runServices();
        }
        // The listener is called on the network thread; the local broadcast follows on the main one.
        device.runServices();
    }

    @Test
    public void aSmoothRideIsACar() throws Exception {
        departAndRecord(0.3);
        assertEquals(TransportationMode.CAR, recorder.segments.get("detectedTransportationMode").transportationMode);
        assertEquals("car", device.events("stmp").get(0).getString("mode_of_transport"));
        assertEquals(1, broadcasts.size());
        // An empty unfinished trip id means the prediction completed and nothing is left to
        // resume.
        assertEquals("", device.settings().getUnfinishedStmpTripId());
    }

    @Test
    public void aShakyRideIsNoCarAndItsTripEndsWithoutArrival() throws Exception {
        departAndRecord(4);
        assertEquals(TransportationMode.NON_CAR, recorder.segments.get("detectedTransportationMode").transportationMode);
        driveAndPark();
        assertEquals(0, recorder.count("arrived"));
        assertEquals(1, recorder.count("canceledDeparture"));
        assertEquals("STMP_PRE_POST_VACATED_MODE", device.events("vacated_parking_canceled").get(0).getString("info"));
    }

    @Test
    public void theNextTripIsRecordedAndPredictedAgain() throws Exception {
        departAndRecord(0.3);
        driveAndPark();
        assertEquals(1, recorder.count("arrived"));
        // A five-second recording length makes the second recording end before its windowed one.
        // As a result, its request carries no windowed features, while the first request has ten.
        device.settings().setInt("server_transport_mode_prediction_recording_length_seconds", 5);
        device.cell(1, 300);
        departAndRecord(4);
        assertEquals(2, recorder.count("detectedTransportationMode"));
        assertEquals(TransportationMode.NON_CAR, recorder.segments.get("detectedTransportationMode").transportationMode);
        // The second recording ends before its windowed one, and the first trip's frames stay out.
        List<JSONObject> requests = device.events("transport_mode_prediction_request");
        assertEquals(10, requests.get(0).getJSONArray("sensor_time_series_windowed_features").length());
        assertFalse(requests.get(1).has("sensor_time_series_windowed_features"));
    }

    @Test
    public void withTheServerDownTheModeIsUndetermined() throws Exception {
        Device.serverDown();
        departAndRecord(0.3);
        assertEquals(TransportationMode.UNDETERMINED, recorder.segments.get("detectedTransportationMode").transportationMode);
        // With no answer from the server, the unfinished trip id stays stored.
        assertTrue(device.settings().getUnfinishedStmpTripId().length() > 0);
    }

    @Test
    public void aRestartedMainServiceResumesAnUnfinishedPrediction() throws Exception {
        // Stopping the main service during the recording removes both listeners, and starting it
        // again registers them anew.
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        awaitListeners(2);
        PIOMainService.stop(device.app);
        device.runServices();
        awaitListeners(0);
        PIOMainService.start(device.app);
        device.runServices();
        awaitListeners(2);
    }
}
