/*
 * Checks the trip recorder end to end on a simulated Device. A drive with sensor readings, a cell
 * change and screen events must leave logger CSV rows under TripLogger.FILE_DIR and one line in
 * the trips file. A one-minute drive must leave no trip line, and a low battery must pause
 * logging. startTracking turns recording on, registers shadow sensors, clears old files and starts
 * a drive; drive() and park() extend and end it, and rows() and trips() read back what was
 * written.
 */
package io.predict.testapp.valterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.DetectedActivity;

import io.predict.Device;
import io.predict.Recorder;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.testapp.testapps.TestAppLog;
import io.predict.testapp.testapps.TestAppLogInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest {

    private Device device;
    private Recorder recorder;
    private SensorManager sensors;
    private Sensor pressure;
    private Sensor acceleration;

    @Before
    public void startTracking() throws Exception {
        device = new Device();
        // Recording is switched on both as the server's setting and locally.
        device.settings().setServerTripRecordingStatus(true);
        TripRecorder.getInstance().setTripRecordingStatus(device.app, true);
        sensors = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // Registered before tracking starts so the logger services find a pressure and a
        // linear-acceleration sensor.
        shadowOf(sensors).addSensor(pressure);
        acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(acceleration);
        // The log folder outlives a test, so old files are deleted first; listFiles gives null
        // when the folder does not exist yet.
        for (File file : new File(TripLogger.FILE_DIR).listFiles() == null ? new File[0] : new File(TripLogger.FILE_DIR).listFiles()) {
            file.delete();
        }
        recorder = device.startTracking();
        device.cell(1, 100);
        device.cell(1, 200);
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        device.fix(Device.location(52.5200, 13.4050, 8));
    }

    /**
     * Minutes driven so far in this test, so a second drive() continues east from where the first
     * stopped.
     */
    private int mMinutes;

    private void drive(int minutes) throws Exception {
        for (int i = mMinutes + 1; i <= mMinutes + minutes; i++) {
            device.advance(Duration.ofMinutes(1));
            // 0.003° of longitude at 52.52° north is about 203 m, so ten minutes cover about 2,030
            // m; the pressure sent in minute i is 1010 + i.
            device.fix(Device.location(52.5200, 13.4050 + 0.003 * i, 12));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(pressure).setValues(new float[]{1010f + i}).build());
        }
        mMinutes += minutes;
    }

    private void park() throws Exception {
        device.activities(DetectedActivity.STILL, 90, 3);
        // The parked fix repeats the last driven position, so parking adds no distance.
        device.fix(Device.location(52.5200, 13.4050 + 0.003 * mMinutes, 5));
        device.fireAlarm("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED");
    }

    private static int rows(int index, String startsWith) throws Exception {
        int rows = 0;
        // Counts lines in files whose names end in -index.csv, matching the prefix against
        // everything after each line's first comma.
        for (File file : new File(TripLogger.FILE_DIR).listFiles()) {
            if (file.getName().endsWith("-" + index + ".csv")) {
                for (String line : Files.readAllLines(file.toPath())) {
                    rows += line.split(",", 2)[1].startsWith(startsWith) ? 1 : 0;
                }
            }
        }
        return rows;
    }

    private static List<String> trips() throws Exception {
        File trips = new File(TripLogger.FILE_DIR, PredictIOCallbacks.TRIPS_FILE);
        return trips.exists() ? Files.readAllLines(trips.toPath()) : new ArrayList<String>();
    }

    /** The phone state listeners told of cell changes: PIOMainService's, and the logger's while it runs. */
    private int cellListeners() throws Exception {
        Method forFlags = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        forFlags.setAccessible(true);
        // getListenersForFlags is private in the shadow, hence setAccessible and the reflective
        // call.
        Iterable<?> listeners = (Iterable<?>) forFlags.invoke(shadowOf((TelephonyManager) device.app
                .getSystemService(Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_CELL_LOCATION);
        int count = 0;
        for (Object listener : listeners) {
            count++;
        }
        return count;
    }

    private static void settle() throws Exception {
        // A plain sleep in real time, outside the device's simulated clock.
        Thread.sleep(300);
    }

    @Test
    public void aRecordedTripLeavesItsRowsAndItsTripLine() throws Exception {
        assertTrue(device.isRunning(SensorLoggerService.class));
        assertTrue(device.isRunning(PressureLoggerService.class));
        device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        List<Runnable> queued = new ArrayList<>();
        // Holding AsyncTask work in a list lets the test change the event's values before the
        // logger's task runs; reset() then restores the executor before the queued tasks run.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(acceleration).setValues(new float[]{1, 2, 3}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // Android reuses the event for the next reading before the logger's task has run.
        event.values[0] = 9;
        ShadowPausedAsyncTask.reset();
        queued.forEach(Runnable::run);
        // A cell change during the trip, expected later as a "[1:300" row in file 0.
        device.cell(1, 300);
        drive(10);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        park();
        assertFalse(device.isRunning(SensorLoggerService.class));
        assertFalse(device.isRunning(PressureLoggerService.class));
        // Only one cell listener is expected after parking, PIOMainService's, so the logger must
        // have removed its own.
        assertEquals(1, cellListeners());

        assertTrue(rows(0, "[1:300") > 0);
        assertTrue(new String(Files.readAllBytes(new File(TripLogger.FILE_DIR, SensorLoggerService.SENSOR_FILE_NAME).toPath()))
                .contains(",1.0,2.0,3.0,"));
        assertTrue(rows(1, "52.52,") >= 10);
        // Exactly the ten pressure readings 1011 to 1020, each of which starts with "10".
        assertEquals(10, rows(5, "10"));
        assertEquals(1, rows(4, "broadcast,android.intent.action.SCREEN_ON"));
        List<String> trips = trips();
        // A header line and one trip line.
        assertEquals(2, trips.size());
        List<String> header = java.util.Arrays.asList(trips.get(0).split(","));
        String[] trip = trips.get(1).split(",");
        // Ten minutes of about 203 m each.
        assertEquals(2030, Double.parseDouble(trip[header.indexOf("distance_meter")]), 20);
        // 600 s of the ten driven minutes plus 480 s more, within 5 s.
        assertEquals(600 + 480, Long.parseLong(trip[header.indexOf("analysis_time_sec")]), 5);
        assertEquals("1", trip[header.indexOf("screen_on_count")]);
        assertEquals("1", trip[header.indexOf("screen_off_count")]);
        // The power manager reports the screen on at arrival, but nobody unlocked it after it went
        // off, so no more presence is counted.
        assertEquals(600, Long.parseLong(trip[header.indexOf("user_presence_time")]), 60);
    }

    @Test
    public void aTripAnalyzedForLessThanTwoMinutesLeavesNoTripLine() throws Exception {
        drive(1);
        park();
        // A one-minute drive is expected to end as a canceled departure, with no trip written.
        assertEquals(1, recorder.count("canceledDeparture"));
        assertTrue(trips().isEmpty());
    }

    @Test
    public void aLowBatteryPausesTheRecording() throws Exception {
        final List<String> messages = new ArrayList<>();
        TestAppLog.getInstance().setListener(new TestAppLogInterface() {
            @Override
            public void logMsg(String msg) {
                messages.add(msg);
            }
        });
        // 15% while discharging is below the 20% threshold, so the first drive() already pauses
        // recording.
        TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(device.app, 20);
        device.battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING);
        drive(2);
        assertTrue(TripRecorder.getInstance().isPaused());
        assertFalse(device.isRunning(PressureLoggerService.class));
        int locations = rows(1, "52.52,");
        drive(8);
        settle();
        // The eight minutes driven while paused must add no location rows.
        assertEquals(locations, rows(1, "52.52,"));
        park();
        assertTrue(trips().isEmpty());
        // The arrival is still logged through TestAppLog although recording was paused.
        assertTrue(messages.toString(), messages.contains("Arrived: " + recorder.segments.get("arrived")));
    }
}
