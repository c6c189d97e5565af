/*
 * Starts the sales app under Robolectric on a simulated Device and checks what it logs, its state
 * screen's title and what its map screen draws. startApp runs the app's onCreate, its services and
 * both debug activities, then idles the main looper and returns the stored log. showMap opens
 * MapsActivity with an intent and reads the drawing back as text, and visit() records familiar
 * visits for the zone test.
 */
package mobi.valterex.salesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import io.predict.Device;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.Visit;

import java.util.Calendar;

import mobi.valterex.salesapp.debug_activity.MapsActivity;
import mobi.valterex.salesapp.debug_activity.StateActivity;
import mobi.valterex.salesapp.utils.SalesAppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The sales app under Robolectric, its host: `mvn -B test -Dtest=AppStartTest` starts it against
 * the API server stand-in and prints its stored log lines and trip count.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static String startApp(boolean permissionGranted) throws Exception {
        Device device = new Device();
        if (permissionGranted) {
            // Without this grant the log is expected to say that tracking did not start.
            device.grantLocation();
        }
        ((AppController) device.app).onCreate();
        device.runServices();
        Robolectric.buildActivity(StateActivity.class).setup();
        Robolectric.buildActivity(MapsActivity.class,
                new Intent().putExtra(MapsActivity.EXTRA_SHOW_HOME_WORK_ZONES, true)).setup();
        // Runs the tasks that the app and activities posted to the main thread, so their log lines
        // are stored before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        SalesAppPreferences preferences = SalesAppPreferences.getInstance(device.app);
        System.out.println("Sales app log, newest first:\n" + preferences.getLogs() + "Trips: " + preferences.getTripsCount());
        return preferences.getLogs();
    }

    @Test
    public void withThePermissionTheAppAsksForActivationAndIsRefused() throws Exception {
        String logs = startApp(true);
        // The log is newest first, so the refusal with status 401 must be the first line and the
        // activation request the second. Each line starts with a month-day time stamp, and (?s)
        // lets the final .* span the remaining lines.
        assertTrue(logs, logs.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, Activation failed: 401\n[^\n]*, Activation requested\n.*"));
    }

    @Test
    public void withoutThePermissionTheLogSaysWhyTrackingDidNotStart() throws Exception {
        String logs = startApp(false);
        assertTrue(logs, logs.contains("Tracking not started: location permission not granted"));
    }

    @Test
    public void stateActivityShowsTheAppNameInItsActionBar() {
        // The test runner is expected to build the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        StateActivity activity = Robolectric.buildActivity(StateActivity.class).setup().get();
        assertEquals("Sales App", activity.getSupportActionBar().getTitle());
    }

    private static String showMap(Intent intent) {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the map fragment's view is a TextView whose text lists each marker and circle
        // drawn.
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    private static void visit(Device device, double lat, double lng, int hour) throws Exception {
        Calendar arrival = Calendar.getInstance();
        // Only the hour is set, so the visit falls today at that hour with the current minutes and
        // seconds.
        arrival.set(Calendar.HOUR_OF_DAY, hour);
        // The third Visit argument is 1,800,000 ms, that is 30 minutes, before the arrival time.
        FamiliarVisits.getInstance().didVisit(device.app, new Visit(new ParkingLocation(lat, lng, arrival.getTimeInMillis(), 10),
                arrival.getTimeInMillis(), arrival.getTimeInMillis() - 1_800_000));
    }

    @Test
    public void theMapShowsTheHomeAndWorkZones() throws Exception {
        Device device = new Device();
        for (int i = 0; i < 5; i++) {
            // Five evening visits at one place and five morning visits at another are expected to
            // yield a home and a work zone there, each drawn with radius 150.
            visit(device, 52.5000, 13.4000, 19);
            visit(device, 52.5300, 13.3800, 10);
        }
        String map = showMap(new Intent().putExtra(MapsActivity.EXTRA_SHOW_HOME_WORK_ZONES, true));
        assertEquals("Home Zone 52.5,13.4\ncircle 52.5,13.4 r=150.0\nWork Zone 52.53,13.38\ncircle 52.53,13.38 r=150.0\n", map);
    }

    @Test
    public void theMapSaysWhenNoZoneIsKnown() throws Exception {
        new Device();
        assertEquals("", showMap(new Intent().putExtra(MapsActivity.EXTRA_SHOW_HOME_WORK_ZONES, true)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No zone detected yet"));
    }

    @Test
    public void theMapShowsATripsPointsAndSkipsOneAtZero() throws Exception {
        new Device();
        // Fields 3 to 5 give the vacated point and its radius and fields 6 to 8 the parked one, as
        // the expected text shows.
        String map = showMap(new Intent().putExtra(MapsActivity.EXTRA_TRIP_DETAILS, "1,x,52.5,13.4,20,52.6,13.5,10"));
        assertEquals("Vacated 52.5,13.4\ncircle 52.5,13.4 r=20.0\nParked 52.6,13.5\ncircle 52.6,13.5 r=10.0\n", map);
        // A vacated point at 0,0 is treated as missing and is not drawn.
        map = showMap(new Intent().putExtra(MapsActivity.EXTRA_TRIP_DETAILS, "1,x,0,0,20,52.6,13.5,10"));
        assertEquals("Parked 52.6,13.5\ncircle 52.6,13.5 r=10.0\n", map);
    }
}
