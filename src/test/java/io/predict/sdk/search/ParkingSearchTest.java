/*
 * Runs a simulated Device through a tracking session and checks the searching-in-perimeter report
 * end to end. Driving straight and then circling small blocks at walking pace with halts must
 * produce exactly one search. That search must be seen by the recorder, as a local broadcast and
 * as a "searching" event, and nothing may be reported when the feature is off. A last test checks
 * the metrics PBRecorder hands its listener for that search.
 */
package io.predict.sdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import io.predict.Device;
import io.predict.PredictIO;
import io.predict.Recorder;
import io.predict.testapp.parkybot.PBRecorder;
import io.predict.testapp.parkybot.PBRecorderInterface;
import io.predict.testapp.parkybot.SDKEventMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParkingSearchTest {

    /**
     * Degrees for 40 m at 52.52° north: 40 / 111,320 for latitude and 40 / about 67,700 for
     * longitude.
     */
    private static final double LAT_PER_40_M = 0.000359;
    private static final double LNG_PER_40_M = 0.000590;

    private Device device;
    private Recorder recorder;
    private final List<Intent> broadcasts = new ArrayList<>();
    private double lat = 52.5200;
    private double lng = 13.4050;

    /**
     * Enabling or disabling the search comes before startTracking, so the session starts with the
     * chosen setting.
     */
    private void startTracking(boolean search) throws Exception {
        device = new Device();
        PredictIO.getInstance(device.app).enableSearchingInPerimeter(search);
        recorder = device.startTracking();
        device.localBroadcasts(broadcasts, PredictIO.SEARCHING_PARKING_EVENT);
        device.cell(1, 100);
        device.cell(1, 200);
        device.activities(DetectedActivity.IN_VEHICLE, 90, 3);
        device.fix(Device.location(lat, lng, 8));
    }

    /** Moves by the given number of 40 m steps in 10 s. */
    private void move(double north, double east) throws Exception {
        device.advance(Duration.ofSeconds(10));
        lat += north * LAT_PER_40_M;
        lng += east * LNG_PER_40_M;
        device.fix(Device.location(lat, lng, 10));
    }

    private void driveStraight(int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) {
            // 3.75 steps of 40 m is 150 m per ten seconds, 15 m/s.
            move(0, 3.75);
        }
    }

    /** Round small blocks at walking pace, halting at each corner. */
    private void circleSlowly(int blocks) throws Exception {
        // Each pair is {north, east}, giving east, north, west and south. Two 40 m moves per side
        // make each block an 80 m square that ends where it began, with a halt at every corner.
        double[][] sides = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (int block = 0; block < blocks; block++) {
            for (double[] side : sides) {
                move(side[0], side[1]);
                move(side[0], side[1]);
                move(0, 0);
            }
        }
    }

    @Test
    public void circlingSlowlyRoundBlocksIsASearch() throws Exception {
        startTracking(true);
        driveStraight(10);
        circleSlowly(2);
        // Two blocks of circling go on after the search is found, yet it is expected to be
        // reported once.
        assertEquals(1, recorder.count("searchingInPerimeter"));
        Location searchedAt = recorder.searches.get(0);
        assertEquals(1, broadcasts.size());
        assertEquals(searchedAt, broadcasts.get(0).getParcelableExtra("Location"));
        // The event's vacated latitude is expected to equal the latitude of the first fix, where
        // the drive began.
        assertEquals(String.valueOf(52.5200), device.events("searching").get(0).getString("vacated_latitude"));
    }

    @Test
    public void drivingStraightAndSteadilyIsNoSearch() throws Exception {
        startTracking(true);
        driveStraight(40);
        assertEquals(0, recorder.count("searchingInPerimeter"));
    }

    @Test
    public void withSearchOffNothingIsReported() throws Exception {
        startTracking(false);
        driveStraight(10);
        circleSlowly(2);
        // The setting stays readable as false, and the same circling raises no report.
        assertFalse(PredictIO.getInstance(device.app).isSearchingInPerimeterEnabled());
        assertEquals(0, recorder.count("searchingInPerimeter"));
    }

    @Test
    public void theRecorderHandsOnTheMetricsOfTheSearch() throws Exception {
        final List<SDKEventMetrics> metrics = new ArrayList<>();
        startTracking(true);
        PBRecorder.getInstance().setListener(new PBRecorderInterface() {
            @Override
            public void logSDKEventMetrics(SDKEventMetrics m) {
                metrics.add(m);
            }
        });
        PBRecorder.getInstance().startRecording();
        driveStraight(10);
        // Device time before circling; both the search start and its peak must fall after it, so
        // neither may stem from the straight drive.
        long searchBegan = Device.now();
        circleSlowly(2);
        PBRecorder.getInstance().stopRecording();
        // Stopping twice must still hand over only one set of metrics.
        PBRecorder.getInstance().stopRecording();
        assertEquals(1, metrics.size());
        assertTrue(metrics.get(0).finalSearchStartTime >= searchBegan);
        assertTrue(metrics.get(0).peekTime >= searchBegan);
    }
}
