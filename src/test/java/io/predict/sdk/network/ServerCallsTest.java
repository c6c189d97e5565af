/*
 * Checks the SDK's calls to a test server: the key check on start, on its alarm and after a wifi
 * connection; the silence when the server is down; the app_recreated event; and the periodic
 * battery report. The fixture grants location but does not mark the key as validated, so a start
 * goes to the server first. Recorder.activationError holds the error code handed to the listener.
 */
package io.predict.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import io.predict.Device;
import io.predict.PredictIO;
import io.predict.Recorder;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.services.PIOMainService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private static final String LICENSE_CHECK = "mobi.valterex.sdk.ACTION_LICENSE_CHECK.";
    private Device device;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.grantLocation();
        recorder = new Recorder();
    }

    @After
    public void serverBackUp() throws Exception {
        Device.serverUp();
    }

    @Test
    public void startWithoutAValidatedKeyIsRefusedByTheLicenceServer() throws Exception {
        // The test server refuses this key with 401, so the key is marked invalid and the main
        // service never starts.
        PredictIO.getInstance(device.app).start(recorder);
        device.runServices();
        assertEquals(Integer.valueOf(401), recorder.activationError);
        assertFalse(device.settings().isValidAPIKey());
        assertFalse(device.isRunning(PIOMainService.class));
    }

    @Test
    public void theKeyCheckAlarmPausesATrackerWhoseKeyIsRefused() throws Exception {
        // With the key marked as validated earlier, start goes straight to tracking. The later
        // key-check alarm gets 401 and stops the main service.
        device.keyValidatedEarlier();
        PredictIO.getInstance(device.app).start(recorder);
        device.runServices();
        assertTrue(device.isRunning(PIOMainService.class));
        device.fireAlarm(LICENSE_CHECK);
        assertEquals(Integer.valueOf(401), recorder.activationError);
        assertFalse(device.settings().isValidAPIKey());
        assertFalse(device.isRunning(PIOMainService.class));
    }

    @Test
    public void aWifiConnectionChecksTheKeyAfterFiveSeconds() throws Exception {
        PredictIO.getInstance(device.app).setListener(recorder);
        PredictIO.getInstance(device.app).start(recorder);
        device.runServices();
        // Clearing the error left by start means any later 401 comes from the wifi-triggered
        // check.
        recorder.activationError = null;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Intent i = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
        device.broadcast(i);
        // No check runs right after the broadcast; it runs once five seconds have passed.
        assertNull(recorder.activationError);
        device.advance(Duration.ofSeconds(5));
        assertEquals(Integer.valueOf(401), recorder.activationError);
    }

    @Test
    public void withTheServerDownTheListenerHearsNothing() throws Exception {
        Device.serverDown();
        final int[] code = {0};
        ServerCalls.getInstance(device.app).validateAPIKey(new ServerCalls.ServerCallListener() {
            @Override
            public void onResponseSuccess(JSONObject response) {
            }

            @Override
            public void onResponseFailure(int errorCode, String errorMessage) {
                code[0] = errorCode;
            }
        });
        // The failure code -1 is set before validateAPIKey returns, and a start in this state
        // leaves the listener's activation error null.
        assertEquals(-1, code[0]);
        PredictIO.getInstance(device.app).start(recorder);
        device.runServices();
        assertNull(recorder.activationError);
    }

    @Test
    public void appRecreatedCarriesTheSecondsSinceLastActiveAndTheCustomData() throws Exception {
        device.keyValidatedEarlier();
        device.settings().setAutoDetection(true);
        PredictIO predictIO = PredictIO.getInstance(device.app);
        // The parameter is set before resetSingletons and read through a fresh instance
        // afterwards, so it has to outlive the in-memory object.
        predictIO.setCustomParameter("shop", "42");
        Device.resetSingletons();
        predictIO = PredictIO.getInstance(device.app);
        predictIO.setWebhookURL("https://hooks.example/trips");
        // A last activity 90_500 ms ago is reported as 90, the whole seconds.
        Store.setLastActiveTime(device.app, Device.now() - 90_500);
        predictIO.setAppOnCreate(device.app);
        device.runServices();
        JSONObject event = device.events("app_recreated").get(0);
        assertEquals("90", event.getJSONObject("info").getString("seconds_since_last_active"));
        assertEquals("42", event.getJSONObject("custom_data").getString("shop"));
        assertEquals("https://hooks.example/trips", event.getJSONObject("custom_data").getString("webhook_destination_url"));
        // Each event also carries device_id and platform alongside info and custom_data.
        assertEquals(Utils.getDeviceIdentifier(device.app), event.getString("device_id"));
        assertEquals("android", event.getString("platform"));
        assertTrue(device.isRunning(PIOMainService.class));
    }

    @Test
    public void batteryReportsStartFromABaseline() throws Exception {
        // The interval is one hour. The first battery alarm only stores the start level of 80 as a
        // baseline; the second, an hour later at 65 while discharging, sends the report with both
        // levels.
        Utils.resetBatteryReportingInterval(device.app, 3600);
        device.fireAlarm("mobi.valterex.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");
        assertEquals(80f, device.settings().getBatteryStartLevel(), 0.01);
        device.advance(Duration.ofHours(1));
        device.battery(65, BatteryManager.BATTERY_STATUS_DISCHARGING);
        device.fireAlarm("mobi.valterex.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");
        JSONObject event = device.events("battery_level").get(0);
        assertEquals(80.0, event.getDouble("battery_level_at_start"), 0.01);
        assertEquals(65.0, event.getDouble("battery_level_at_end"), 0.01);
        assertEquals(3600, event.getLong("battery_level_check_interval"));
        assertEquals("good", event.getString("battery_health"));
        assertEquals(0, event.getInt("battery_level_recharged_in_interval"));
    }
}
