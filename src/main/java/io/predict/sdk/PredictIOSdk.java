/*
 * Static entry points that start, pause, resume, stop and restart tracking, driven by stored
 * Settings flags and platform checks. start checks Play Services and every required dangerous
 * permission, turns auto detection on, then either sends a license check to PIOComService when the
 * key is not yet marked valid or starts the main service and activity recognition. Either way it
 * schedules the repeating key check. pause cancels alarms, stops services, pauses the trip
 * recorder and resets Store, and stop adds clearing settings and the key-check alarm. resume
 * returns whether tracking was brought back, which restart and AppOnCreate use to decide what to
 * do next.
 */
package io.predict.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.predict.PredictIO;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.PTLocalBroadcast;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.activity.ActivityRecognitionController;
import io.predict.sdk.detection.sensors.TMSensorController;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.testapp.valterex.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

public class PredictIOSdk {

    public static final String PREFIX = "mobi.valterex.sdk";

    /**
     * Throws before any setting is written if Play Services or any required permission is missing,
     * so a failed start leaves stored state as it was. The auto-detection flag set below is what
     * isTrackerStarted and resume later read.
     */
    public static void start(Context context, boolean searchModuleEnable) throws Exception {
        if (!checkPlayServices(context))
            throw new Exception("Google Play Services Error");

        // Check whether all required permission is granted.
        for (String permission : PredictIO.getAllRequiredDangerousPermissions()) {
            if (!Utils.isPermissionGranted(context, permission)) {
                throw new Exception(permission + " is not granted by user. It must be granted to start tracker.");
            }
        }

        Settings settings = Settings.getInstance(context);
        settings.setAutoDetection(true);
        settings.setAppSearchStatus(searchModuleEnable);

        // With an unvalidated key, starting the services is left to the license check. With a
        // valid key they start here, but only while GPS is on and airplane mode is off.
        boolean keyValidatedBefore = settings.isValidAPIKey();
        if (!keyValidatedBefore) {
            // start the license check service to validate key first.
            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
            context.getApplicationContext().startService(intent);
        } else {
            if (Utils.isGPSOn(context) && !Utils.isAirplaneModeOn(context)) {
                PIOMainService.start(context);
                PredictIOSdk.startActivityRecognition(context);
            }

            // A failure in the activation callback is swallowed so that the key-check alarm below
            // is still scheduled.
            try {
                PredictIO.getInstance(context).getActivationListener().onActivated();
            } catch (Exception e) {
            }
        }
        // First check after AUTH_INTERVAL, then every AUTH_INTERVAL. resume passes AUTH_DELAY
        // instead for an earlier first check.
        Alarm.scheduleDailyKeyAuth(context, Alarm.AUTH_INTERVAL, Alarm.AUTH_INTERVAL);
    }


    /**
     * Stops Predict IO module and stop all recording tasks.
     *
     * @param context
     */
    public static void stop(Context context) {
        // Differs from pause only in also clearing stored settings and cancelling the repeating
        // key check, which pause leaves scheduled.
        pause(context);
        Settings.getInstance(context).clearSettings();

        Alarm.removeDailyKeyAuthScheduler(context);
    }

    /**
     * Pause the service. Clean up memory, clock jobs and unregister all receivers.
     *
     * @param context
     */
    public static void pause(Context context) {
        // Stops recognition, the park, stationary and device-usage alarms and both services, but
        // keeps the key-check alarm.
        stopActivityRecognition(context, "Paused");

        Alarm.removeParkAlarm(context);
        Alarm.removeDeviceUsageCheckAlarm(context);
        PIOLocationService.stop(context);
        PIOMainService.stop(context);

        // The stamina-check alarm is cancelled only on devices Utils reports as Sony.
        if(Utils.isSonyDevice()){
            Alarm.removeSonyStaminaCheckAlarm(context);
        }

        TripRecorder.getInstance().pauseTripRecorder(context);
        Store.getInstance().reset(context, "Paused");
    }

    public static void enableSearch(Context context, boolean isEnable) {
        Settings.getInstance(context).setAppSearchStatus(isEnable);
    }

    /**
     * Restart tracking. Register all receivers and start recording locations, activity.
     *
     */
    public static boolean resume(Context context) {
        // Returns true only when GPS is on, airplane mode is off and auto detection is still on.
        // The services start only if the key is also valid, yet the key check is rescheduled and
        // true returned either way.
        boolean gpsStatus = Utils.isGPSOn(context);
        boolean isAirplaneOff = !Utils.isAirplaneModeOn(context);
        if (gpsStatus && isAirplaneOff) {
            Log.write("<<<>>> Resume <<<>>> ");
            if (isTrackerStarted(context)) {
                if (Settings.getInstance(context).isValidAPIKey()) {
                    PIOMainService.start(context);
                    PredictIOSdk.startActivityRecognition(context);
                }
                Alarm.scheduleDailyKeyAuth(context, Alarm.AUTH_DELAY, Alarm.AUTH_INTERVAL);
                // Zero replaces the trigger time that scheduleSonyStaminaCheckAlarm records in
                // Store.
                Store.getInstance().setSonyStaminaCheckTime(0);
                return true;
            }
        } else {
            // Store is reset only when GPS or airplane mode blocks the resume. With auto detection
            // off, nothing is reset and the method still returns false.
            Store.getInstance().reset(context, "Un-Successful Resume");
        }
        // Reached on every false path. A positive battery reporting interval is reapplied, and
        // failures are only printed.
        try {
            //reset battery transmission interval for next run.
            long reportingInterval = Settings.getInstance(context).getBatteryReportingInterval();
            if (reportingInterval > 0)
                Utils.resetBatteryReportingInterval(context, reportingInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void startActivityRecognition(Context context) {
        // Each call builds a new controller, and the boolean picks whether commit enables or
        // disables recognition.
        new ActivityRecognitionController(context, true).commit();
    }

    public static void stopActivityRecognition(Context context, String from) {
        new ActivityRecognitionController(context, false).commit();
    }

    public static int getActivityStatus(Context context) {
        return Store.getInstance().getActivityStatus(context);
    }

    public static boolean isTrackerStarted(Context context) {
        return Settings.getInstance(context).isAutoDetectionOn();
    }

    public static boolean isSearchEnabled(Context context) {
        Settings setting = Settings.getInstance(context);
        // Search counts as enabled only when both the server flag and the in-app flag are set.
        // Trip recording below uses the same pair rule.
        return setting.isSearchDetectionEnabledOnServer() && setting.isSearchEnabledInApp();
    }

    public static boolean isTripRecordingEnabled(Context context) {
        Settings setting = Settings.getInstance(context);
        return setting.isTripRecordingEnabledOnServer() && setting.isTripRecordingEnabledInApp();
    }

    public static boolean isValidToLog(Context context) {
        // All three must hold: trip recording enabled, the usage pattern analyzing, and the trip
        // recorder not paused.
        return PredictIOSdk.isTripRecordingEnabled(context)
                && PredictIOCallbacks.getInstance().getUsagePattern().isAnalyzing()
                && !TripRecorder.getInstance().isPaused();
    }

    public static boolean isTraggaRunning(Context context) {
        // Asks the OS whether the main service is running, unlike isTrackerStarted, which reads
        // the stored flag.
        return Utils.isServiceRunningInOS(context, PIOMainService.class);
    }

    /**
     * Checks whether Google Play Service available or not.
     * @param context
     * @return true if available.
     */
    private static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, including ones the user could resolve, counts as
        // unavailable and makes start throw.
        return result == ConnectionResult.SUCCESS;
    }

    public static void controlTrackerWRTStaminaMode(Context context) {
        Log.write("In Service Sony Stamina mode is "
                + (Store.getInstance().isStaminaModeOn() ? " Activated" : " De-Activated")
                + " - and device charging is " + Utils.isCharging(context));

        // Acts only while stamina mode is on, by pausing tracking and notifying PIOComService.
        // When it is off, nothing is resumed here.
        if (Store.getInstance().isStaminaModeOn()) {
            PredictIOSdk.pause(context);

            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction(PREFIX + ".ACTION_SONY_STAMINA_ACTIVE_STATUS");
            context.startService(intent);
        }
    }

    public static void startTransportModePrediction(Context context, PTTripState.TripState event) {
        try {
            Settings settings = Settings.getInstance(context);
            // Gated by a server flag that defaults to false when absent. The trip event travels as
            // an extra on a local broadcast sent through PTLocalBroadcast.
            boolean isSTMPEnabled = settings.getBoolean(
                    "server_transport_mode_prediction_enabled", false);
            if (isSTMPEnabled) {
                TestAppLog.sendLog("Transport Mode Prediction started for " + TMSensorController.getType(event), TestAppLog.LOGGING_DETAIL);

                Log.writeSTMP("STMP Starting for " + event + ", TripRecording=" + isTripRecordingEnabled(context)
                        + ", VacatedFired=" + PredictIOCallbacks.getInstance().isVacatedFired());
                Intent i = new Intent("mobi.valterex.sdk.LBA_START_STMP");
                i.putExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT", event);
                PTLocalBroadcast.sendBroadcast(context, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void stopTransportModePrediction(Context context) {
        try {
            // The stop signal is a bare local broadcast with no extras, and a failure is only
            // printed.
            PTLocalBroadcast.sendBroadcast(context, "mobi.valterex.sdk.LBA_STOP_STMP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void AppOnCreate(Application application) {
        try {
            // A stored time of -1 means no last-active time exists and skips the report. Otherwise
            // whole seconds are computed, e.g. a stored time 90500 ms before now gives secs = 90.
            long ts = Store.getLastActiveTime(application);
            if (ts != -1) {
                long secs = (System.currentTimeMillis() - ts) / 1000;// seconds from last call
                Store.setSecondsSinceLastActive(application, secs);
                Log.write(">> AppController.onCreate after secs," + secs);
                String lastSeenActivity = Store.getLastSeenActivity(application);

                // Because secs != 0 is OR-ed in, the server flag only matters when secs is 0, that
                // is, less than a second since last active. Otherwise the recreated event is
                // always sent.
                boolean isLoggingRequired = Settings.getInstance(application).getBoolean(
                        "server_seconds_since_last_active_enabled",
                        false) || secs != 0;

                if (isLoggingRequired) {
                    Intent i = new Intent(application, PIOUtilService.class);
                    i.putExtra("last_seen_activity", lastSeenActivity);
                    i.putExtra("seconds_since_last_active", secs);
                    i.setAction(PREFIX + ".ACTION_APP_RECREATED_EVENT");
                    application.startService(i);
                }
            }
        } catch (Exception e) {
        }

        // Runs whatever happened above, including a swallowed exception. A resume is attempted
        // when Utils reports the tracker is not running.
        if(!Utils.isTrackerRunning(application)){
            PredictIOSdk.resume(application);
        }
    }

    public static void restart(Context context) {
        // A failed resume leads to a full stop through the PredictIO instance, so tracking that
        // cannot resume does not stay half-started.
        if(!PredictIOSdk.resume(context)){
            PredictIO.getInstance(context).stop();
        }
    }

    public static void resetTrackerState(Context app) {
        // Unlike pause, Store is reset first, and the main service, activity recognition and trip
        // recorder keep running.
        Store.getInstance().reset(app, "Tracker_Reset");
        Alarm.removeParkAlarm(app);
        Alarm.removeDeviceUsageCheckAlarm(app);
        PIOLocationService.stop(app);

        if(Utils.isSonyDevice()) {
            Alarm.removeSonyStaminaCheckAlarm(app);
        }
    }

    public static void setCustomParameter(Context context, String key, String value) {
        // Custom parameters are kept in Store by key. setWebhookURL is the same call with a fixed
        // key.
        Store.getInstance().setCustomParam(context, key, value);
    }

    private static final String WEBHOOK_DESTINATION_URL = "webhook_destination_url";
    public static void setWebhookURL(Context context, String url){
        Store.getInstance().setCustomParam(context, WEBHOOK_DESTINATION_URL, url);
    }
}
