/*
 * Turns system broadcasts into SDK control actions. Location-provider and airplane-mode changes
 * pause or resume detection, but only when auto-detection is on and the running state calls for
 * it. A Sony stamina change resumes detection if it is stopped, and boot or replacement of this
 * package restarts it. Power changes record a charging timestamp, and a Wi-Fi connection triggers
 * a delayed license check. Every handler runs inside one try, so an exception from any of them is
 * logged and ends that broadcast.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;

public class PIOReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // A receiver registered for a sticky broadcast gets the cached last value right away;
            // skipping it means only real changes trigger pause, resume or restart.
            if (!isInitialStickyBroadcast() && intent != null) {
                String action = intent.getAction();
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    handleProviderChangeEvent(context);
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action) ||
                        Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    handlePowerConDisconEvent(context);
                } else if ("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED".equals(action)) {
                    sonyStaminaModeSettingsChanged(context);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    // The package URI's scheme-specific part is the package name, so only a
                    // replacement of this app restarts detection. A missing URI throws, and the
                    // outer catch logs it.
                    Uri data = intent.getData();
                    String pkgName = data.getSchemeSpecificPart();
                    if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                        //Restart the automatic detection when this package has been replaced
                        PredictIOSdk.restart(context);
                    }
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Log.write("*** ValterexReceiver - Boot Complete ***");

                    // The store is reset before the restart, so the restarted SDK sees the reset
                    // state.
                    Store.getInstance().reset(context, "Boot Complete");

                    //Restart sdk after device reboots
                    PredictIOSdk.restart(context);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    Log.write("ValterexReceiver - ACTION_AIRPLANE_MODE_CHANGED");
                    airplaneModeChanged(context);
                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    handleNetworkStateChangeAction(context, intent);
                }
            }
        } catch (Exception e) {
            Log.write(e);
            e.printStackTrace();
        }
    }

    /**
     * Only a connected state schedules work. The Handler is bound to the looper of the thread
     * running onReceive. After 5000 ms it checks again that the device is on Wi-Fi, so a brief
     * connection does nothing, and it starts the license check only while the API key is not
     * valid. A missing network-info extra throws outside the inner try and reaches onReceive's
     * catch.
     */
    private void handleNetworkStateChangeAction(final Context context, final Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo.isConnected()) {
            try {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (Utils.isConnectedToWifi(context)) {
                            if (!Settings.getInstance(context).isValidAPIKey()) {
                                Intent serviceIntent = new Intent(context, PIOComService.class);
                                serviceIntent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
                                context.getApplicationContext().startService(serviceIntent);
                            }
                        }
                    }
                }, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while auto-detection is on: airplane mode off with detection stopped resumes it,
     * and airplane mode on with detection running pauses it. Every other combination leaves
     * detection as it is.
     */
    private void airplaneModeChanged(Context context) throws Exception {
        Settings settings = Settings.getInstance(context);
        boolean autoModeOn = settings.isAutoDetectionOn();
        if (autoModeOn) {
            boolean airplaneModeOff = Utils.isAirplaneModeOn(context) ? false : true;
            boolean isRunning=PredictIOSdk.isTraggaRunning(context);
            if (airplaneModeOff) {
                if(!isRunning) {
                    //Resume automatic detection
                    Utils.print("ACTION_AIRPLANE_MODE_CHANGED - Resuming");
                    PredictIOSdk.resume(context);
                }
            } else {
                //Airplane mode is on, pause automatic detection
                if(isRunning) {
                    Utils.print("ACTION_AIRPLANE_MODE_CHANGED - Pausing");
                    PredictIOSdk.pause(context);
                }
            }
        }
    }

    /**
     * Only ever resumes, and it ignores the auto-detection setting; a running tracker is left
     * alone.
     */
    private void sonyStaminaModeSettingsChanged(Context context) {
        Log.write("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
        boolean isRunning = PredictIOSdk.isTraggaRunning(context);
        if (!isRunning) {
            PredictIOSdk.resume(context);
        }
    }

    /**
     * Auto-detection off only logs. With it on, GPS on and detection stopped resumes, and GPS off
     * with detection running pauses, so repeated broadcasts do not resume or pause twice.
     */
    public void handleProviderChangeEvent(Context context) throws Exception {
        Utils.print("TraggaOnOff", "Location PROVIDERS_CHANGED Reciever Triggered");

        boolean isGPSOn = Utils.isGPSOn(context);
        if (isGPSOn) {
            if (Settings.getInstance(context).isAutoDetectionOn()) {
                Utils.print("TraggaOnOff", "GPS On - Algo On");
                if (!PredictIOSdk.isTraggaRunning(context)) {
                    PredictIOSdk.resume(context);
                    Utils.print("TraggaOnOff", "ValteRex Algo has been started.");
                }
            } else {
                Utils.print("TraggaOnOff", "GPS On - Algo Off");
            }
        } else {
            if (Settings.getInstance(context).isAutoDetectionOn()) {
                Utils.print("TraggaOnOff", "GPS Off - Algo On");
                if (PredictIOSdk.isTraggaRunning(context)) {
                    PredictIOSdk.pause(context);
                    Utils.print("TraggaOnOff", "ValteRex Algo has been stopped.");
                }
            } else {
                Utils.print("TraggaOnOff", "GPS Off - Algo Off");
            }
        }
    }

    /**
     * Both connect and disconnect store the current time, so the value marks the last change in
     * charging state rather than the last charge start.
     */
    public void handlePowerConDisconEvent(Context context) {
        Settings settings = Settings.getInstance(context.getApplicationContext());
        settings.setLastChargingTimeStamp(System.currentTimeMillis());
    }
}
