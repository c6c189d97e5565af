/*
 * Follows the SDK's tracking lifecycle through system broadcasts and alarms: start and stop,
 * location permission, GPS and airplane mode switches, boot and package updates, and power and
 * screen events. Each test begins with a key treated as already validated and a Recorder not yet
 * passed to start. start() grants location, starts the SDK and runs pending services. tracking()
 * counts the SDK as tracking only when the main service runs and activity recognition has a
 * pending intent. Status, the auto-detection setting and scheduled alarms are read back after each
 * switch.
 */
package io.predict.sdk.detection.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings.Global;

import com.google.android.gms.location.ActivityRecognition;

import io.predict.Device;
import io.predict.PredictIO;
import io.predict.PredictIOStatus;
import io.predict.Recorder;
import io.predict.sdk.detection.services.PIOMainService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TrackingLifecycleTest {

    private Device device;
    private Recorder recorder;
    private PredictIO predictIO;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        recorder = new Recorder();
        device.keyValidatedEarlier();
        predictIO = PredictIO.getInstance(device.app);
    }

    private void start() throws Exception {
        // The permission has to be granted before start; the test without it shows that start then
        // throws.
        device.grantLocation();
        predictIO.start(recorder);
        device.runServices();
    }

    private void gps(boolean on) throws Exception {
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        device.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void airplaneMode(boolean on) throws Exception {
        Global.putInt(device.app.getContentResolver(), Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        device.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    /** Robolectric registers the manifest's filters without their data, so this one goes to the receiver by name. */
    private Intent packageReplaced(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)).setClass(device.app, PIOReceiver.class);
    }

    private boolean tracking() {
        // A running service alone does not count as tracking; activity updates must also be
        // registered.
        return device.isRunning(PIOMainService.class) && ActivityRecognition.ActivityRecognitionApi.getPendingIntent() != null;
    }

    @Test
    public void startWithAValidKeyTracksAndActivates() throws Exception {
        start();
        assertTrue(tracking());
        assertEquals(1, recorder.count("onActivated"));
        assertEquals(PredictIOStatus.ACTIVE, predictIO.getStatus());
    }

    @Test
    public void startWithoutTheLocationPermissionThrowsAndStartsNothing() throws Exception {
        try {
            // start must throw here; reaching fail() means it returned normally.
            predictIO.start(recorder);
            fail();
        } catch (Exception expected) {
        }
        // Services are still run afterwards, to show that nothing was queued by the refused start.
        device.runServices();
        assertFalse(tracking());
        assertFalse(device.settings().isAutoDetectionOn());
    }

    @Test
    public void gpsOffPausesAndOnResumes() throws Exception {
        // Turning GPS off before start changes nothing visible. After start it pauses tracking,
        // sets LOCATION_DISABLED and leaves no parking alarm, and turning it back on resumes
        // tracking.
        gps(false);
        assertFalse(tracking());
        start();
        gps(false);
        assertFalse(tracking());
        assertEquals(PredictIOStatus.LOCATION_DISABLED, predictIO.getStatus());
        assertNull(device.alarm("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED"));
        gps(true);
        assertTrue(tracking());
    }

    @Test
    public void airplaneModeOnPausesAndOffResumes() throws Exception {
        start();
        airplaneMode(true);
        assertFalse(tracking());
        assertEquals(PredictIOStatus.AIRPLANE_MODE_ENABLED, predictIO.getStatus());
        airplaneMode(false);
        assertTrue(tracking());
    }

    @Test
    public void bootAndThisAppsUpdateRestartTracking() throws Exception {
        start();
        // stop turns auto-detection off (see the last test), so it is switched back on before each
        // restart broadcast. A replaced package of another app leaves tracking off, this app's own
        // package restarts it, and boot does the same after a second stop.
        predictIO.stop();
        device.runServices();
        device.settings().setAutoDetection(true);
        device.broadcast(packageReplaced("other.app"));
        assertFalse(tracking());
        device.broadcast(packageReplaced(device.app.getPackageName()));
        assertTrue(tracking());
        PredictIO.getInstance(device.app).stop();
        device.runServices();
        device.settings().setAutoDetection(true);
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(tracking());
    }

    @Test
    public void aFailedRestartStopsTheSdk() throws Exception {
        start();
        // GPS is disabled without the providers broadcast, so the SDK only meets it when the boot
        // restart fails. That failure turns auto-detection off.
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(device.settings().isAutoDetectionOn());
        assertFalse(tracking());
    }

    @Test
    public void powerChangesStoreTheirTime() throws Exception {
        // Advancing the clock first makes the stored timestamp differ from the starting time.
        device.advance(Duration.ofMinutes(3));
        device.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(Device.now(), device.settings().getLastChargingTimeStamp());
    }

    @Test
    public void sonyStaminaModeHoldingTheCheckBackPausesTracking() throws Exception {
        // The brand and the stamina check setting are in place before start, so screen-off
        // broadcasts involve the stamina check alarm.
        ShadowBuild.setBrand("Sony");
        device.settings().setSonyStaminaCheckEnable(true);
        start();
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Firing the check while the screen is off leaves the alarm scheduled again, and a
        // screen-on broadcast soon after keeps tracking.
        device.fireAlarm("mobi.valterex.sdk.SONY_STAMINA_CHECK");
        assertNotNull(device.alarm("mobi.valterex.sdk.SONY_STAMINA_CHECK"));
        device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(tracking());

        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Six minutes with the screen off and no check firing counts as the check being held back.
        // Screen on then pauses tracking and logs one detection event.
        device.advance(Duration.ofMinutes(6));
        device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(tracking());
        assertEquals(1, device.events("Sony-stamina-mode-detected-on").size());
    }

    @Test
    public void screenOffWhileChargingSchedulesNoStaminaCheck() throws Exception {
        ShadowBuild.setBrand("Sony");
        device.settings().setSonyStaminaCheckEnable(true);
        start();
        // With charging reported before the screen goes off, no check is scheduled.
        device.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(device.alarm("mobi.valterex.sdk.SONY_STAMINA_CHECK"));
    }

    @Test
    public void stopRemovesServicesAlarmsAndTheKeyCheck() throws Exception {
        // Trip recording is turned on and the main service is started a second time. The key-check
        // alarm must exist before stop so that its removal can be observed.
        device.settings().setServerTripRecordingStatus(true);
        start();
        PIOMainService.start(device.app);
        device.runServices();
        assertNotNull(device.alarm("mobi.valterex.sdk.ACTION_LICENSE_CHECK."));
        predictIO.stop();
        device.runServices();
        // Neither start command leaves its battery check running.
        device.advance(Duration.ofMinutes(2));
        // An empty main looper queue after two more minutes shows that no posted task outlives
        // stop.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertFalse(tracking());
        // stop also cancels the key-check alarm, turns auto-detection off and sets IN_ACTIVE.
        assertNull(device.alarm("mobi.valterex.sdk.ACTION_LICENSE_CHECK."));
        assertFalse(device.settings().isAutoDetectionOn());
        assertEquals(PredictIOStatus.IN_ACTIVE, predictIO.getStatus());
    }
}
