/*
 * Feeds the ParkingProximity singleton synthetic GPS fixes and checks its search score: halts and
 * slow turns add points, steady driving decays them, and a nearby home zone adds a bonus. at()
 * sends one fix ten seconds after the last and returns whether that fix made a search. A last test
 * checks that clustering centres a zone without moving its parkings.
 */
package io.predict.sdk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.sdk.detection.parkingzones.Clustering;

import java.util.LinkedList;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParkingProximityTest {

    private ParkingProximity proximity;
    private long time;

    @Before
    public void setUp() {
        // Both singletons keep state across tests, so without these resets a home zone set in one
        // test would add its bonus in the next.
        Store.getInstance().reset(org.robolectric.RuntimeEnvironment.getApplication(), "test");
        proximity = ParkingProximity.getInstance();
        proximity.reset();
        proximity.resetSearchMeasureMetrics();
    }

    /** A fix dx, dy meters east and north of the origin, ten seconds after the last one. */
    private boolean at(double east, double north) {
        time += 10_000;
        Location location = new Location("gps");
        // About 111,320 m per degree of latitude and about 74,300 m per degree of longitude at
        // 48.1° north, so the arguments are roughly meters.
        location.setLatitude(48.1 + north / 111_320);
        location.setLongitude(11.5 + east / 74_300);
        location.setTime(time);
        return proximity.locationChanged(location);
    }

    @Test
    public void haltingAddsPointsUntilItIsASearch() {
        at(0, 0);
        int fixes = 0;
        while (!at(0, 0)) {
            fixes++;
        }
        // The first fix has nothing to compare with, and the fix that reaches SEARCH_THRESHOLD
        // returns true and is not counted, hence the minus one.
        assertEquals((int) Math.ceil(ParkingProximity.SEARCH_THRESHOLD / ParkingProximity.STOP_POINTS) - 1, fixes);
        assertEquals(10_000 * 2, proximity.getFinalSearchActivityTime());
    }

    @Test
    public void aSlowTurnAddsPointsAndAFastOneDoesNot() {
        at(0, 0);
        // 40 m per ten seconds is 4 m/s, a slow turn; the 200 m steps below are 20 m/s.
        at(40, 0);
        at(40, 40);
        assertEquals(ParkingProximity.TURN_POINTS, proximity.getCurrentSearchPoints(), 1e-9);
        proximity.reset();
        at(0, 0);
        at(200, 0);
        at(200, 200);
        assertEquals(0, proximity.getCurrentSearchPoints(), 1e-9);
    }

    @Test
    public void steadyDrivingLetsThePointsFallBack() {
        at(0, 0);
        at(0, 0);
        at(100, 0);
        at(200, 0);
        // The halt at the second fix gives STOP_POINTS, and each 10 m/s fix after it is expected
        // to apply STEADY_DECAY once.
        assertEquals(ParkingProximity.STOP_POINTS * ParkingProximity.STEADY_DECAY * ParkingProximity.STEADY_DECAY,
                proximity.getCurrentSearchPoints(), 1e-9);
        assertEquals(20_000, proximity.getPeekTime());
        assertFalse(proximity.getCurrentSearchPoints() >= ParkingProximity.SEARCH_THRESHOLD);
    }

    @Test
    public void nearAZoneThePointsGetItsBonus() {
        Store.getInstance().setParkingHomeZone(48.1, 11.5);
        at(0, 0);
        at(0, 0);
        assertEquals(ParkingProximity.STOP_POINTS * 1.05, proximity.getCurrentSearchPoints(), 1e-6);
        proximity.reset();
        at(5000, 0);
        at(5000, 0);
        assertEquals(ParkingProximity.STOP_POINTS, proximity.getCurrentSearchPoints(), 1e-6);
    }

    @Test
    public void aZoneCentresOnItsParkingsAndLeavesThemWhereTheyWere() {
        Queue<ParkingLocation> parkings = new LinkedList<>();
        for (double east : new double[]{0, 200, 380}) {
            parkings.add(new ParkingLocation(48.1, 11.5 + east / 74_300, 0, 5));
        }
        ClusterItem zone = Clustering.ClusterParkings(parkings).get(0);
        assertEquals(11.5, parkings.peek().getLongitude(), 1e-9);
        // 190 m is the midpoint of 0 and 380, not their mean of 193.3, so the centre is expected
        // halfway across the parkings' span.
        assertEquals(11.5 + 190 / 74_300.0, zone.getCenterLatlng().longitude, 1e-9);
    }
}
