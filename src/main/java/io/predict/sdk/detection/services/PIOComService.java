/*
 * Runs server communication jobs one at a time on the IntentService worker thread: reporting
 * battery drain, validating the API key, and sending a stamina-mode event. Callers queue work
 * through start with an action string, and onHandleIntent picks a handler by comparing that action
 * with the constants below. The battery handler keeps a baseline level and timestamp in Settings
 * between calls, so each report covers the time since the previous call. Key validation hands a
 * listener to ServerCalls; a successful response is written into Settings and then decides whether
 * detection is paused or resumed, while a 401 pauses it and marks the key invalid.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.BatteryStats;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.network.ServerCalls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling communication jobs with
 * the PredictIO cloud API.
 *
 * @see IntentService
 */
public class PIOComService extends IntentService {

    /**
     * Shared namespace for the action and extra names below, so these intents do not clash with
     * other apps' actions.
     */
    public static final String PREFIX = "mobi.valterex.sdk";
    /**
     * The battery and license action names end with a trailing dot and are matched by exact
     * equals, so senders must pass these constants rather than retyping the strings.
     */
    public static final String ACTION_TRANSMIT_BATTERY_STATUS = PREFIX + ".ACTION_TRANSMIT_BATTERY_STATUS.";
    public static final String ACTION_LICENSE_CHECK = PREFIX + ".ACTION_LICENSE_CHECK.";
  /**
   * onHandleIntent has no branch for this action, so an intent carrying it is accepted by start
   * and then dropped without effect.
   */
  public static final String ACTION_STMP_CALL = PREFIX + ".ACTION_STMP_CALL";
    public static final String ACTION_SONY_STAMINA_ACTIVE_STATUS = PREFIX + ".ACTION_SONY_STAMINA_ACTIVE_STATUS";

    /**
     * Intent extra key. Nothing in this class reads it.
     */
    public static final String EXTRA_STMP_SENSOR_TIME_SERIES = PREFIX + ".EXTRA_STMP_SENSOR_TIME_SERIES";
    /**
     * Starts this service to perform action. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static boolean start(Context context, String command) {
        // Only a null command is rejected. Any other string, including one onHandleIntent does not
        // handle, still starts the service and returns true.
        boolean commandKnown = command != null;
        if(commandKnown) {
            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction(command);
            // If the service is already handling an intent, this one waits in the IntentService
            // queue and runs after it, never in parallel.
            context.startService(intent);
        }

        // The return value tells the caller whether an intent was actually sent: false only for a
        // null command.
        return commandKnown;
    }

    public PIOComService() {
        // IntentService uses this name for its background worker thread.
        super("ValterexComService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, because there is no action to dispatch.
        if (intent != null) {
            // Everything runs inside one catch-all, so a failing handler is printed and logged
            // instead of stopping the worker. Later queued intents still run.
            try {
                final String action = intent.getAction();
                // Dispatches on three actions only. Any other action falls through and does
                // nothing.
                if (ACTION_TRANSMIT_BATTERY_STATUS.equals(action)) {
                    handleTransmitBatteryStatusAction(intent);
                } else if (ACTION_LICENSE_CHECK.equals(action)) {
                    validateLicense();
                } else if(ACTION_SONY_STAMINA_ACTIVE_STATUS.equals(action)) {
                    sendSonyStaminaActiveMessage();
                }
            } catch(Exception e) {
                e.printStackTrace();
                // The exception is written both to the standard stack trace and to the SDK log.
                Log.write(e);
            }
        }
    }

    /**
     * Records the current battery level and, after the first call, sends the
     * battery stats collected since the previous report to the server.
     */
    private void handleTransmitBatteryStatusAction(Intent intent) {
        // Settings keeps the baseline from the previous call (start level and start timestamp),
        // which makes this handler stateful across invocations.
        Settings settings = Settings.getInstance(getApplicationContext());

        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
        // battery intent without subscribing to future updates, so no unregister is needed.
        Intent batteryStatus =
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts the raw level into a percentage of scale. For example, level 45 with scale 50
        // gives 45 / 50.0 * 100 = 90.0.
        float currBatteryLevel = (level / (float) scale) * 100;

        // A negative stored start level means no baseline has been saved yet. That first call only
        // records the baseline and sends nothing.
        if(settings.getBatteryStartLevel() < 0) {
            //this is first call to this method.
            settings.setBatteryStartTimeStamp(System.currentTimeMillis());
            // The baseline saved here becomes levelAtStart of the next report.
            settings.setBatteryStartLevel(currBatteryLevel);
        } else {

            /**
             * Check if charging.
             */
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging too, since the device is on power in both states.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status==BatteryManager.BATTERY_STATUS_FULL;


            // True when the last recorded charging time falls inside the current interval, between
            // the baseline timestamp and now. This catches a charge that already ended before this
            // call.
            boolean isRechargedInInterval =
                    settings.getLastChargingTimeStamp() >= settings.getBatteryStartTimeStamp()
                    && settings.getLastChargingTimeStamp() <= System.currentTimeMillis();

            /**
             * Check health of battery
             */
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            // Any health code not listed below, such as cold, leaves the string empty.
            String healthString = "";
            switch(health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthString = "dead";
                    break;

                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthString = "good";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthString = "over voltage";
                    break;

                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    healthString = "unspecified failure";
                    break;

                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthString = "overheat";
                    break;

                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    healthString = "unknown";
                    break;
                default:break;
            }

            // Assembles the report for the interval that started at the saved baseline and ends
            // now.
            BatteryStats batteryStats = new BatteryStats();
            batteryStats.levelAtStart = settings.getBatteryStartLevel();
            batteryStats.levelAtEnd = currBatteryLevel;
            // Elapsed time is taken in milliseconds and then cut to whole seconds. For example, a
            // baseline at 1,000,000 ms and now at 1,900,000 ms gives 900,000 / 1000 = 900.
            batteryStats.levelCheckInterval = System.currentTimeMillis() - settings.getBatteryStartTimeStamp();
            batteryStats.levelCheckInterval /= 1000;
            // Marked as recharged if the device is on power now or was charged at some point
            // during the interval. Stored as 1 or 0, not as a boolean.
            batteryStats.isRechargedInInterval = (isCharging || isRechargedInInterval) ? 1 : 0;
            batteryStats.batteryCapacity = Utils.getBatteryCapacity(getApplicationContext());
            batteryStats.batteryHealth = healthString;
            batteryStats.batteryTechnology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            batteryStats.batteryEventId = Utils.getEventUDID(this, System.currentTimeMillis());
            batteryStats.isTraggaRunning = PredictIOSdk.isTraggaRunning(this) ? 1 : 0;

            // The baseline moves to now before the report is sent, so the next report starts from
            // this reading whatever the send call does.
            settings.setBatteryStartTimeStamp(System.currentTimeMillis());
            settings.setBatteryStartLevel(currBatteryLevel);

            // ServerCalls performs the upload; this handler does not look at its outcome.
            ServerCalls.getInstance(this).sendBatteryStatus(batteryStats);
        }
    }

    /**
     * Sends the stamina-mode event through ServerCalls with no local state change.
     */
    private void sendSonyStaminaActiveMessage() {
        ServerCalls.getInstance(this).sendSonyStaminaActiveEventCall();
    }


    /**
     * Validates the API key on the server and applies the configuration
     * returned with a successful response.
     */
    private void validateLicense() {

        // Keeps a reference to the service, which the anonymous listener uses as its Context.
        final PIOComService service = this;

        // The listener holds all the follow-up logic; validateLicense itself only hands it to
        // ServerCalls.
        ServerCalls.ServerCallListener authCallListener = new ServerCalls.ServerCallListener() {
            @Override
            public void onResponseSuccess(JSONObject response) {
                // Both success and failure update the last-active time, so any server answer
                // counts as activity.
                Store.setLastActiveTime(service, System.currentTimeMillis());
                try {
                    // Errors while applying the configuration are printed and swallowed. The
                    // pause/resume decision below still runs on whatever settings were saved
                    // before the failure.
                    handleKeyAuthResponse(response);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Pausing takes priority: when the server has turned off every event type,
                // detection is paused even though the key is valid.
                if (Settings.getInstance(service).isAllTraggaEventsDetectionDisabledOnServer()) {
                   Utils.print("Tragga pauses because all tragga events are off on server");
                    PredictIOSdk.pause(service);
                } else
                if(!PredictIOSdk.isTraggaRunning(service)) {
                    Settings.getInstance(service).setIsValidApiKey(true);
                    Utils.print("Tragga resumed in key authentication call");
                    PredictIOSdk.resume(service);
                    try {
                        // Any exception from the listener lookup or callback is swallowed, so a
                        // missing listener does not affect the resumed state.
                        PredictIO.getInstance(service).getActivationListener().onActivated();
                    } catch(Exception e) {}
                }
            }

            @Override
            public void onResponseFailure(int code, String message) {
                Store.setLastActiveTime(service, System.currentTimeMillis());
                // Only HTTP 401 stops the SDK. Other failure codes leave the key state and
                // detection untouched.
                if (code == 401) {
                    /**
                     * Stop sdk
                      */
                    stopTracker(code);
                }
            }
        };

        // The actual HTTP request and the choice of callback are handled by ServerCalls.
        ServerCalls client = ServerCalls.getInstance(this);
        client.validateAPIKey(authCallListener);
    }

    /**
     * Marks the key invalid first, so that flag is stored even if the pause or the listener
     * callback throws; those errors are swallowed.
     */
    private void stopTracker(int code) {
        Settings.getInstance(this).setIsValidApiKey(false);
        try {
            PredictIOSdk.pause(this);
            // Passes the failing status code, here always 401, on to the activation listener.
            PredictIO.getInstance(this).getActivationListener().onActivationFailed(code);
        } catch(Exception e) {}
    }

    /**
     * Writes the server configuration into Settings. A missing "configuration" object throws from
     * getJSONObject, so nothing below is applied and the caller's catch handles it.
     */
    private void handleKeyAuthResponse(JSONObject response) throws Exception {
        // Logs the raw server response.
        Log.write(response.toString());

        /**
         * get configuration object
         */
        JSONObject configuration = response.getJSONObject("configuration");

        /**
         * Set trip recording status.
         */
        Settings settings = Settings.getInstance(this);
        // trip_recording_enabled is read with getLong, so the key is required. If it is missing or
        // not numeric, the error is printed and the stored status stays as it was.
        try {
            // Only the value 1 enables trip recording; any other number disables it.
            boolean tripRecordingStatus = configuration.getLong("trip_recording_enabled") == 1;
            settings.setServerTripRecordingStatus(tripRecordingStatus);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        /**
         * Check battery status
         */
        try {
            // Both battery keys are required. If either is missing, the catch below skips the
            // whole block, so the alarm is neither rescheduled nor removed.
            long battery_transmission_enabled = configuration.getLong("battery_level_reporting_enabled");
            long interval = configuration.getLong("battery_level_reporting_interval");
            if(battery_transmission_enabled == 1) {
                //If server is transmitting battery, update to its interval
                final long savedInterval = settings.getBatteryReportingInterval();
                // The reporting alarm is reset only when the server interval differs from the
                // saved one, so an unchanged value does not restart the schedule.
                if(savedInterval != interval) {
                    // Utils applies the new server interval here.
                    Utils.resetBatteryReportingInterval(this, interval);
                }
            } else {
                //server is not transmitting battery. remove battery transmit
                //alarm.
                Alarm.removeBatteryTransmitScheduler(this);
            }
        } catch(JSONException e) {
            // A JSON error in the battery block is printed and swallowed, so the configuration
            // keys after it are still applied.
            e.printStackTrace();
        }

        try {
            // The stamina-mode settings apply only on devices that Utils reports as matching. On
            // others this whole block is skipped.
            if(Utils.isSonyDevice()) {
                long sonyStaminaCheck = configuration.optLong("check_sony_stamina_mode", 0);
                if (sonyStaminaCheck == 1) {
                    // The stored flag tracks whether the screen receiver is registered, so it is
                    // registered only once across repeated responses.
                    boolean isAlreadyRegistered = settings.isSonyStaminaCheckEnable();
                    if (!isAlreadyRegistered) {
                        settings.setSonyStaminaCheckEnable(true);
                        ScreenOnOffReceiver.registerScreenChangeReceiver(getApplicationContext());
                    }
                } else {
                    // Turning the check off undoes all three pieces: the flag, the screen receiver
                    // and the pending check alarm.
                    boolean isAlreadyRegistered = settings.isSonyStaminaCheckEnable();
                    if (isAlreadyRegistered) {
                        settings.setSonyStaminaCheckEnable(false);
                        ScreenOnOffReceiver.unRegisterScreenChangeReceiver(this);
                        Alarm.removeSonyStaminaCheckAlarm(this);
                    }
                }
            }
        } catch(Exception e) {
            // Any error in the stamina block is printed and swallowed, so the configuration keys
            // after it are still applied.
            e.printStackTrace();
        }


        // From here on keys are read with optLong or optInt and a default, so a missing key falls
        // back to that default instead of throwing. Flags are true only for the value 1.
        boolean serverVacatedDetectionEnabled = configuration.optLong("vacated_detection_enabled", Settings.DEFAULT_SERVER_VACATED_DETECTION_STATUS) == 1;
        boolean serverSearchingDetectionEnabled = configuration.optLong("searching_detection_enabled", Settings.DEFAULT_SERVER_SEARCH_DETECTION_STATUS) == 1;
        boolean serverParkedDetectionEnabled = configuration.optLong("parked_detection_enabled", Settings.DEFAULT_SERVER_PARKED_DETECTION_STATUS) == 1;

        settings.setServerVacatedDetectionStatus(serverVacatedDetectionEnabled);
        settings.setServerSearchDetectionStatus(serverSearchingDetectionEnabled);
        settings.setServerParkedDetectionStatus(serverParkedDetectionEnabled);

        boolean checkOrientation = configuration.optLong("vehicle_detection_check_device_orientation_for_usage_enabled", 0) == 1;
        settings.setDeviceOrientationCheckEnabled(checkOrientation);

        long tripRecordingMaxSeconds = configuration.optLong("trip_recording_max_recording_time", Settings.DEFAULT_TRIP_RECORDING_MAX_SECS);

        // The server sends seconds and Settings stores milliseconds. For example, 3600 becomes
        // 3,600,000.
        settings.setTripRecordingMaxMillis(tripRecordingMaxSeconds * 1000);

        boolean advertisingEnabled = configuration.optLong("advertising_tracking_enabled", Settings.DEFAULT_SERVER_ADVERTISING_TRACKING_ENABLED) == 1;

        settings.setAdvertisingTrackingEnabled(advertisingEnabled);

        /**
         * Save max wait period
         */
        long maxWaitPeriod = configuration.optLong("max_vehicle_stop_detection_delay", Settings.DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY_SECS);
        // Stored under the same key name the server uses. Several settings below follow this
        // pattern, so readers must use the JSON key strings.
        settings.setLong("max_vehicle_stop_detection_delay", maxWaitPeriod);

        boolean trvaledByAirplane = configuration.optLong("traveled_by_airplane_detection_enabled", Settings.DEFAULT_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_STATUS) == 1;
        boolean stationaryAfterArrival = configuration.optLong("being_stationary_after_arrival_detection_enabled", Settings.DEFAULT_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_STATUS) == 1;
        boolean userVisitingZones = configuration.optLong("user_visiting_zones_detection_enabled", Settings.DEFAULT_SERVER_USER_VISITING_ZONES_DETECTION_STATUS) == 1;

        settings.setBoolean("traveled_by_airplane_detection_enabled", trvaledByAirplane);
        settings.setBoolean("being_stationary_after_arrival_detection_enabled", stationaryAfterArrival);
        settings.setBoolean("user_visiting_zones_detection_enabled", userVisitingZones);

        long airplane_distance = configuration.optLong("airplane_travel_distance_threshold", Settings.DEFAULT_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD);

        settings.setLong("airplane_travel_distance_threshold", airplane_distance);


        // The default comes from the Store buffer size, so without a server value detection keeps
        // that buffer's length.
        int numberOfReadings = configuration.optInt("number_of_consecutive_activity_readings_for_detection", Store.DEFAULT_BUFFER_SIZE);
        settings.setInt("number_of_consecutive_activity_readings_for_detection", numberOfReadings);

        // Falls back to the location service's own start-point delay when the server sends
        // nothing.
        int gpsOnTimeForStartPoint = configuration.optInt("gps_on_time_for_start_point", PIOLocationService.START_POINT_DELAY);
        settings.setInt("gps_on_time_for_start_point", gpsOnTimeForStartPoint);



        /**
         * Server side STMP settings
         */
        boolean stmpServerSettingEnabled = configuration.optLong("server_transport_mode_prediction_enabled", Settings.DEFAULT_STMP_ENABLED) == 1;
        // Recording length and interval delay are stored as given, in seconds.
        int stmpServerRecordingLengthSeconds = configuration.optInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS);
        int stmpServerIntervalDelaySeconds = configuration.optInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS);

        settings.setBoolean("server_transport_mode_prediction_enabled", stmpServerSettingEnabled);
        settings.setInt("server_transport_mode_prediction_recording_length_seconds", stmpServerRecordingLengthSeconds);
        settings.setInt("server_transport_mode_prediction_interval_delay_seconds", stmpServerIntervalDelaySeconds);


        // Each sensor group follows the same pattern: an enabled flag that is off unless the
        // server sends 1, and a frequency in Hz.
        boolean stmpServerSettingAccelerationEnabled = configuration.optLong("server_transport_mode_prediction_acceleration_enabled", 0) == 1;
        double stmpServerSettingAccelerationupdateFrequency = configuration.optDouble("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        // The frequency key ends up holding the value from getHzToMicros, not the raw Hz, so
        // readers of the key get the converted value. The default Hz is also passed as that
        // method's fallback.
        int stmpAcceleationuSecs = Utils.getHzToMicros(stmpServerSettingAccelerationupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);

        settings.setBoolean("server_transport_mode_prediction_acceleration_enabled", stmpServerSettingAccelerationEnabled);
        // Stored under the server's frequency key name, but the value is the converted figure from
        // the line above.
        settings.setInt("server_transport_mode_prediction_acceleration_frequency", stmpAcceleationuSecs);


        // Rotation uses the same flag-plus-converted-frequency pattern as acceleration.
        boolean stmpServerSettingRotationEnabled = configuration.optLong("server_transport_mode_prediction_rotation_enabled", 0) == 1;
        double stmpSettingRotationupdateFrequency = configuration.optDouble("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpRotationuSecs = Utils.getHzToMicros(stmpSettingRotationupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_rotation_enabled", stmpServerSettingRotationEnabled);
        settings.setInt("server_transport_mode_prediction_rotation_frequency", stmpRotationuSecs);



        // Rotation vector uses the same flag-plus-converted-frequency pattern.
        boolean stmpServerSettingRotationVectorEnabled = configuration.optLong("server_transport_mode_prediction_rotation_vector_enabled", 0) == 1;
        double stmpServerSettingRotationVectorupdateFrequency = configuration.optDouble("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpServerSettingRotationVectoruSecs = Utils.getHzToMicros(stmpServerSettingRotationVectorupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_rotation_vector_enabled", stmpServerSettingRotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_rotation_vector_frequency", stmpServerSettingRotationVectoruSecs);



        // Geomagnetic rotation vector uses the same flag-plus-converted-frequency pattern.
        boolean stmpServerSettingGeomagnetecRotationVectorEnabled = configuration.optLong("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", 0) == 1;
        double stmpServerSettingGeomagneticRotationVectorupdateFrequency = configuration.optDouble("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpServerSettingGeomagneticRotationVectoruSecs = Utils.getHzToMicros(stmpServerSettingGeomagneticRotationVectorupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", stmpServerSettingGeomagnetecRotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", stmpServerSettingGeomagneticRotationVectoruSecs);



        // Game rotation vector uses the same flag-plus-converted-frequency pattern.
        boolean stmpServerSettingGameRotationVectorEnabled = configuration.optLong("server_transport_mode_prediction_game_rotation_vector_enabled", 0) == 1;
        double stmpServerGameRotationVectorupdateFrequency = configuration.optDouble("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpServerSettingGameRotationVectoruSecs = Utils.getHzToMicros(stmpServerGameRotationVectorupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", stmpServerSettingGameRotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_game_rotation_vector_frequency", stmpServerSettingGameRotationVectoruSecs);


        // Azimuth, pitch and roll use the same flag-plus-converted-frequency pattern.
        boolean stmpServerSettingAzimuthPitchRollEnabled = configuration.optLong("server_transport_mode_prediction_azimuth_pitch_roll_enabled", 0) == 1;
        double stmpServerAzimuthPitchRollupdateFrequency = configuration.optDouble("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpServerSettingAzimuthPitchRolluSecs = Utils.getHzToMicros(stmpServerAzimuthPitchRollupdateFrequency, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", stmpServerSettingAzimuthPitchRollEnabled);
        settings.setInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", stmpServerSettingAzimuthPitchRolluSecs);



        // Pressure uses the same flag-plus-converted-frequency pattern.
        boolean stmpServerSettingPressureEnabled = configuration.optLong("server_transport_mode_prediction_pressure_enabled", 0) == 1;
        double stmpServerPressureUpdateFrequencyHz = configuration.optDouble("server_transport_mode_prediction_pressure_frequency", Settings.DEFAULT_STMP_FREQUENCY_HZ);
        int stmpServerSettingPressureuSecs = Utils.getHzToMicros(stmpServerPressureUpdateFrequencyHz, Settings.DEFAULT_STMP_FREQUENCY_HZ);
        settings.setBoolean("server_transport_mode_prediction_pressure_enabled", stmpServerSettingPressureEnabled);
        settings.setInt("server_transport_mode_prediction_pressure_frequency", stmpServerSettingPressureuSecs);


        // The callback mode is stored as the server string, with no check against known values.
        String pioCallbackMode = configuration.optString("server_transport_mode_prediction_callback_mode", Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);
        settings.setString("server_transport_mode_prediction_callback_mode", pioCallbackMode);

        // Built-in endpoint, used when the configuration has no service URL key.
        String stmpServiceURL = "https://api.sdkvendor.example/v3/transport_mode_predictions";
        // A key that is present replaces the built-in endpoint, even when its value is empty.
        stmpServiceURL = configuration.optString("transport_mode_prediction_service_url", stmpServiceURL);

        /**
         * Save URL
         */
        if(!TextUtils.isEmpty(stmpServiceURL)) {
            settings.setString("transport_mode_prediction_service_url", stmpServiceURL);
        }

        // Only the value 1 enables cell-change and geofencing handling.
        boolean cellChangeAndGeofiencingEnabled = configuration.optLong("cell_change_and_geofencing_in_high_precision_mode_enabled", 0) == 1;
        settings.setServerCellChangeAndGeoFencingEnabledStatus(cellChangeAndGeofiencingEnabled);



        //check for ar delay
        long arDelay = configuration.optLong("activity_recognition_delay", Settings.DEFAULT_ACTIVITY_RECOGNITION_DELAY_SECS);
        // The stored delay is compared with the new one so that activity recognition restarts only
        // when the server value changes.
        long oldArDelay = settings.getServerActivityRecognitionDelaySecs();
        // On a change the new delay is saved between stop and start, so the restarted recognition
        // runs after Settings already holds the new value.
        if(arDelay != oldArDelay) {
            //restart ar service
            PredictIOSdk.stopActivityRecognition(this, "activity_recognition_delay_changed_on_server");
            settings.setServerActivityRecognitionDelaySecs(arDelay);
            PredictIOSdk.startActivityRecognition(this);
        } else {
            // With no change the same value is written again and recognition keeps running without
            // a restart.
            settings.setServerActivityRecognitionDelaySecs(arDelay);
        }

        // Only the value 1 enables this flag.
        boolean seconds_since_last_app_open_enabled = configuration.optLong("server_seconds_since_last_active_enabled", 0) == 1;
        settings.setBoolean("server_seconds_since_last_active_enabled", seconds_since_last_app_open_enabled);

        // The callback-without-location flag defaults to off unless the server sends 1.
        settings.setCallbackWithoutLocation(configuration.optLong("callback_without_location", 0) == 1);

        PredictIO.getInstance(this);
        // Logs the resulting searching, trip-recording and transport-mode states after all
        // settings are written.
        Log.write("SETTING searching : " + PredictIOSdk.isSearchEnabled(this));
        Log.write("SETTING triprecorder : " + PredictIOSdk.isTripRecordingEnabled(this));
        Log.write("SETTING STMP : " + Settings.getInstance(this).getBoolean("server_transport_mode_prediction_enabled", false));
    }
}
