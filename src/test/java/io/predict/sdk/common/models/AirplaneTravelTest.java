/*
 * Checks that a cell change following a fix far from the previous one is reported as travel by
 * airplane, through both the listener and a local broadcast. A nearby change or a disabled setting
 * reports nothing. The fixture collects local broadcasts of TRAVELED_BY_AIRPLANE_EVENT into
 * broadcasts, then sets the first fix and cell.
 */
package io.predict.sdk.common.models;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.predict.Device;
import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.Recorder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirplaneTravelTest {

    private Device device;
    private Recorder recorder;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startTracking() throws Exception {
        device = new Device();
        recorder = device.startTracking();
        device.localBroadcasts(broadcasts, PredictIO.TRAVELED_BY_AIRPLANE_EVENT);
        device.fix(Device.location(52.5200, 13.4050, 20));
        device.cell(1, 100);
    }

    @Test
    public void aCellChangeFarAwayIsTravelByAirplane() throws Exception {
        assertEquals(0, recorder.count("traveledByAirplane"));
        // The new fix comes before the cell change, so the segment runs from the fixture's fix to
        // this one and the change is judged against that distance.
        device.fix(Device.location(38.7223, -9.1393, 20));
        device.cell(7, 900);
        assertEquals(1, recorder.count("traveledByAirplane"));
        PIOTripSegment segment = recorder.segments.get("traveledByAirplane");
        assertEquals(52.5200, segment.departureLocation.getLatitude(), 1e-6);
        assertEquals(38.7223, segment.arrivalLocation.getLatitude(), 1e-6);
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void aCellChangeNearbyIsNot() throws Exception {
        // A fix a short way from the start, followed by a cell change, stays below the distance
        // this detection needs.
        device.fix(Device.location(52.3906, 13.0645, 20));
        device.cell(1, 101);
        assertEquals(0, recorder.count("traveledByAirplane"));
    }

    @Test
    public void withTheSettingOffNothingIsReported() throws Exception {
        device.settings().setBoolean("traveled_by_airplane_detection_enabled", false);
        device.fix(Device.location(38.7223, -9.1393, 20));
        device.cell(7, 900);
        assertEquals(0, recorder.count("traveledByAirplane"));
    }
}
