/*
 * Keeps the SDK's configuration in one private SharedPreferences file and offers typed getters and
 * setters for its feature flags, counters, thresholds and serialized strings. Callers share a
 * single instance from getInstance, and every write goes through an editor with apply(), so the
 * in-memory value changes at once while the disk write is queued. Server-controlled flags fall
 * back to long constants when their key is absent; most are 1, which the getters turn into true by
 * comparing with 1. The auto-detection and search toggles also send a local broadcast whose action
 * is the preference key, so receivers in the same process can re-read the new value. Generic
 * getLong, getInt, getBoolean and getString methods, with matching setters, reach keys that have
 * no dedicated accessor, such as the public key constants declared here.
 */
package io.predict.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;

/**
 * Registers itself as a listener on its own preference file in the constructor, so every key
 * change made through any accessor calls back into onSharedPreferenceChanged.
 */
public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Name of the single preference file holding every key below; renaming it would leave all
     * previously stored values unreachable.
     */
    private static final String PREF_SETTINGS = "mobi.valterex.sdk.SETTINGS";

    private static final String PREF_SETTINGS_AUTO_DETECTION = "mobi.valterex.sdk.SETTINGS.AUTO_DETECTION";
    private static final String PREF_SETTINGS_SEARCH = "mobi.valterex.sdk.SETTINGS.SEARCH";
    private static final String PREF_SETTINGS_PARKING = "mobi.valterex.sdk.SETTINGS.PARKING";
    private static final String PREF_SETTINGS_FAMILIAR_VISIT = "mobi.valterex.sdk.SETTINGS.PREF_SETTINGS_FAMILIAR_VISIT";

    //server preference max time the trip will be recorded
    private static final String PREF_TRIP_RECORDING_MAX_MILLIS = "mobi.valterex.sdk.SETTINGSPREF_TRIP_RECORDING_MAX_MILLIS";
    /*Provides battery threshold before which trip recording will be paused*/
    private static final String PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY = "mobi.valterex.sdk.SETTINGSPREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY";

    //server preferences
    private static final String PREF_SERVER_VACATED_DETECTION_STATUS = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_VACATED_DETECTION_STATUS";
    private static final String PREF_SERVER_SEARCH_DETECTION_STATUS = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_SEARCH_DETECTION_STATUS";
    private static final String PREF_SERVER_PARKED_DETECTION_STATUS = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_PARKED_DETECTION_STATUS";
    /**
     * Defaults are stored as longs where 1 means enabled; boolean getters derive their fallback
     * with a comparison such as DEFAULT_... == 1.
     */
    public static final long DEFAULT_SERVER_ADVERTISING_TRACKING_ENABLED = 1;
    //server preference for user visiting zones detection
    public static final String PREF_SERVER_USER_VISITING_ZONES_DETECTION_ENABLED = "user_visiting_zones_detection_enabled";
    public static final long DEFAULT_SERVER_USER_VISITING_ZONES_DETECTION_STATUS = 1;
    //server preference for traveled with airplane
    public static final String PREF_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_ENABLED = "traveled_by_airplane_detection_enabled";
    public static final long DEFAULT_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_STATUS = 1;
    //server preference for the distance filter (if has been traveled)
    public static final String PREF_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD = "airplane_travel_distance_threshold";
    /**
     * Returned by getLongDistanceThreshold when the key has never been written.
     */
    public static final long DEFAULT_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD = 300000;
    //server preference for being stationary after arrival
    public static final String PREF_SERVER_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED = "being_stationary_after_arrival_detection_enabled";
    public static final long DEFAULT_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_STATUS = 1;
    /**
     * This key and those after it have no dedicated accessor in this class, so they are read and
     * written only through the generic getters and setters at the end of the class, with the
     * caller supplying the default.
     */
    public static final String PREF_MAX_VEHICLE_STOP_DETECTION_DELAY = "max_vehicle_stop_detection_delay";
    /**
     * 480 seconds is 8 minutes.
     */
    public static final long DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY_SECS = 480;
    public static final String PREF_NUMBER_OF_CONSECUTIVE_ACTIVITY_READINGS_FOR_DETECTION = "number_of_consecutive_activity_readings_for_detection";
    public static final String PREF_CALLBACK_WITHOUT_LOCATION = "callback_without_location";
    /**
     * 210000 ms is 210 seconds, or 3.5 minutes.
     */
    public static final long DEFAULT_STATIONARY_CALLBACK_DELAY_MILLIS = 210000;
    public static final String PREF_SERVER_SECONDS_SINCE_LAST_ACTIVE_ENABLED = "server_seconds_since_last_active_enabled";

    public static final String PREF_GPS_ON_TIME_FOR_START_POINT = "gps_on_time_for_start_point";

    //server preference for transport mode prediction enabled
    public static final String PREF_STM_PREDICTION_ENABLED = "server_transport_mode_prediction_enabled";
    public static final String PREF_TRANSPORT_MODE_PREDICTION_SERVICE_URL = "transport_mode_prediction_service_url";
    //server preference for stmp interval in seconds
    public static final String PREF_STMP_INTERVAL_DELAY_SECONDS = "server_transport_mode_prediction_interval_delay_seconds";
    //server preference for stmp recording length in seconds
    public static final String PREF_STMP_RECORDING_LENGTH_SECONDS = "server_transport_mode_prediction_recording_length_seconds";
    //server preference for transport callback mode
    public static final String PREF_STMP_TRANSPORT_CALLBACK_MODE = "server_transport_mode_prediction_callback_mode";
    //server preference for stmp acceleration enabled
    public static final String PREF_STMP_ACCELERATION_ENABLED = "server_transport_mode_prediction_acceleration_enabled";
    //server preference for stmp acceleration frequency in hz
    public static final String PREF_STMP_ACCELERATION_FREQUENCY = "server_transport_mode_prediction_acceleration_frequency";
    //server preference for stmp geomagnetic rotation_vector enabled
    public static final String PREF_STMP_GEOMAGNETIC_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_geomagnetic_rotation_vector_enabled";
    //server preference for stmp geomagnetic rotation_vector frequency in hz
    public static final String PREF_STMP_GEOMAGNETIC_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_geomagnetic_rotation_vector_frequency";
    //server preference for stmp game rotation_vector enabled
    public static final String PREF_STMP_GAME_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_game_rotation_vector_enabled";
    //server preference for stmp game rotation_vector frequency in hz
    public static final String PREF_STMP_GAME_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_game_rotation_vector_frequency";
    //server preference for stmp pressure enabled
    public static final String PREF_STMP_PRESSURE_ENABLED = "server_transport_mode_prediction_pressure_enabled";
    //server preference for stmp pressure frequency in hz
    public static final String PREF_STMP_PRESSURE_FREQUENCY = "server_transport_mode_prediction_pressure_frequency";
    //server preference for stmp rotation enabled
    public static final String PREF_STMP_ROTATION_ENABLED = "server_transport_mode_prediction_rotation_enabled";
    //server preference for stmp rotation frequency in hz
    public static final String PREF_STMP_ROTATION_FREQUENCY = "server_transport_mode_prediction_rotation_frequency";
    //server preference for stmp rotation vector enabled
    public static final String PREF_STMP_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_rotation_vector_enabled";
    //server preference for stmp rotation vector frequency in hz
    public static final String PREF_STMP_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_rotation_vector_frequency";
    //server preference for azimuth pitch roll enabled
    public static final String PREF_STMP_AZIMUTH_PITCH_ROLL_ENABLED = "server_transport_mode_prediction_azimuth_pitch_roll_enabled";
    //server preference for stmp azimuth pitch roll frequency in hz
    public static final String PREF_STMP_AZIMUTH_PITCH_ROLL_FREQUENCY = "server_transport_mode_prediction_azimuth_pitch_roll_frequency";
    //server preference for stmp advertising tracking enabled
    public static final String PREF_STMP_ADVERTISING_TRACKING_ENABLED = "advertising_tracking_enabled";


    /**
     * With all three of these at 1, isAllTraggaEventsDetectionDisabledOnServer returns false until
     * a setter stores false for each.
     */
    public static final long DEFAULT_SERVER_PARKED_DETECTION_STATUS = 1;
    public static final long DEFAULT_SERVER_SEARCH_DETECTION_STATUS = 1;
    public static final long DEFAULT_SERVER_VACATED_DETECTION_STATUS = 1;

    /**
     * Battery keys are public so they can also be reached through the generic accessors; their
     * typed getters return -1 when unset.
     */
    public static final String PREF_BATTERY_START_TIME_STAMP = "mobi.valterex.sdk.SETTINGS.PREF_BATTERY_START_TIME_STAMP";
    public static final String PREF_BATTERY_START_LEVEL = "mobi.valterex.sdk.SETTINGS.PREF_BATTERY_START_LEVEL";
    public static final String PREF_LAST_CHARGING_TIME_STAMP = "mobi.valterex.sdk.SETTINGS.PREF_LAST_CHARGING_TIME_STAMP";
    public static final String PREF_BATTERY_REPORTING_INTERVAL = "mobi.valterex.sdk.SETTINGS.PREF_BATTERY_REPORTING_INTERVAL";

    public static final String PREF_SERVER_TRIP_RECORDING_STATUS = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_TRIP_RECORDING_STATUS";
    /**
     * In-app trip recording switch, kept separate from the server-side flag above; both read as
     * false until set.
     */
    private static final String PREF_TRIP_RECORDING_STATUS = "mobi.valterex.sdk.SETTINGSPREF_TRIP_RECORDING_STATUS";

    private static final String PREF_SERVER_ACTIVITY_RECOGNITION_DELAY = "PREF_SERVER_ACTIVITY_RECOGNITION_DELAY";

    private static final String PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED = "PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED";

    private static final String PREF_SERVER_DEVICE_USAGE = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_DEVICE_USAGE";

    private static final String PREF_STMP_TRIP_STATUS = "PREF_STMP_TRIP_STATUS";

    private static final String PREF_LAST_CELL_ID = "PREF_LAST_CELL_ID";

    private static final String PREF_LAST_CELL_LOCATION = "PREF_LAST_CELL_LOCATION";

    private static final String PREF_SERVER_SONY_STAMINA_STATUS = "mobi.valterex.sdk.SETTINGS.PREF_SERVER_SONY_STAMINA_STATUS";

    /**
     * A 0.0 threshold is the fallback of getPrefPauseTripRecordingOnMinBattery.
     */
    public static final float DEFAULT_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY = 0.0f;

    public static final long DEFAULT_ACTIVITY_RECOGNITION_DELAY_SECS = 3;

    /**
     * 60 * 60 = 3600 seconds; getTripRecordingMaxMillis multiplies it by 1000 to give 3,600,000
     * ms.
     */
    public static final long DEFAULT_TRIP_RECORDING_MAX_SECS = 60 * 60;

    public static final long DEFAULT_STMP_ENABLED = 0;

    //default transport callback mode
    public static final String DEFAULT_STMP_TRANSPORT_CALLBACK_MODE = TransportModeStore.CAR.getValue();

    public static final int DEFAULT_STMP_RECORDING_LENGTH_SECONDS = 120;

    public static final long DEFAULT_STMP_FREQUENCY_HZ = 10;

    public static final int DEFAULT_STMP_FREQUENCY_MICROS = 10000;

    /**
     * 300 seconds is 5 minutes.
     */
    public static final int DEFAULT_STMP_INTERVAL_DELAY_SECONDS = 300;

    /**
     * Opened once in the constructor and shared by every accessor; all reads and writes go through
     * it.
     */
    private SharedPreferences mPrefs;

    /**
     * Used by the two broadcasting setters to reach LocalBroadcastManager.
     */
    private Context mContext;

    private static final String IS_VALID_API_KEY = "mobi.valterex.sdk.SETTINGS.IS_VALID_API_KEY";

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static Settings mSingletonInstance;

    /**
     * Only the context passed on the first call is kept; contexts passed later are ignored because
     * the existing instance is returned unchanged.
     */
    public static Settings getInstance(Context context) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new Settings(context);
        }
        return mSingletonInstance;
    }

    /**
     * The order matters: the file must be opened before registering the listener and before init
     * runs.
     */
    private Settings(Context c) {
        mContext = c;
        mPrefs = c.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        init();
    }

    /**
     * Turns off only the two user toggles; each setter also sends its broadcast, so two broadcasts
     * go out. Server flags and saved strings stay as they are.
     */
    public void clearSettings() {
        this.setAutoDetection(false);
        this.setAppSearchStatus(false);
    }

    /**
     * Runs from the constructor and again from onSharedPreferenceChanged, so any code added here
     * runs after every preference write made through this file.
     */
    public void init() {

    }

    /*
     * Auto detection feature management
     */

    public boolean isAutoDetectionOn() {
        // Reads false until setAutoDetection has stored a value.
        return mPrefs.getBoolean(PREF_SETTINGS_AUTO_DETECTION, false);
    }

    public void setAutoDetection(boolean autoDetection) {
        // apply() updates the in-memory value before returning, so a receiver of the broadcast
        // below that calls isAutoDetectionOn already sees the new value.
        mPrefs.edit().putBoolean(PREF_SETTINGS_AUTO_DETECTION, autoDetection).apply();

        // broadcast changes in settings
        Intent intent = new Intent(PREF_SETTINGS_AUTO_DETECTION);
        // The intent carries no extras; the action equals the preference key, and receivers must
        // read the value back themselves.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public boolean isSearchEnabledInApp() {
        return mPrefs.getBoolean(PREF_SETTINGS_SEARCH, false);
    }

    /**
     * Same store-then-broadcast pattern as setAutoDetection, using the search key as the action.
     */
    public void setAppSearchStatus(boolean enable) {
        mPrefs.edit().putBoolean(PREF_SETTINGS_SEARCH, enable).apply();
        Intent intent = new Intent(PREF_SETTINGS_SEARCH);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public boolean isVacatedDetectionEnabledOnServer() {
        // With no stored value this returns true, since the default constant is 1.
        return mPrefs.getBoolean(PREF_SERVER_VACATED_DETECTION_STATUS, DEFAULT_SERVER_VACATED_DETECTION_STATUS == 1);
    }

    public void setServerVacatedDetectionStatus(boolean enable) {
        mPrefs.edit().putBoolean(PREF_SERVER_VACATED_DETECTION_STATUS, enable).apply();
    }

    public boolean isSearchDetectionEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_SEARCH_DETECTION_STATUS, DEFAULT_SERVER_SEARCH_DETECTION_STATUS == 1);
    }

    public void setServerSearchDetectionStatus(boolean enable) {
        mPrefs.edit().putBoolean(PREF_SERVER_SEARCH_DETECTION_STATUS, enable).apply();
    }

    public boolean isParkedDetectionEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_PARKED_DETECTION_STATUS, DEFAULT_SERVER_PARKED_DETECTION_STATUS == 1);
    }

    /**
     * These server keys have no dedicated setter here; they change only through setBoolean with
     * the same public key constant.
     */
    public boolean isAirplaneTravelDetectionEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_ENABLED, DEFAULT_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_STATUS == 1);
    }

    public boolean isBeingStationaryAfterArrivalDetectionEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED, DEFAULT_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_STATUS == 1);
    }

    public boolean isUserVisitingZonesDetectionEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_USER_VISITING_ZONES_DETECTION_ENABLED, DEFAULT_SERVER_USER_VISITING_ZONES_DETECTION_STATUS == 1);
    }

    /**
     * Returns the airplane travel distance threshold, 300000 when unset.
     */
    public long getLongDistanceThreshold() {
        return mPrefs.getLong(PREF_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD, DEFAULT_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD);
    }

    public void setServerParkedDetectionStatus(boolean enable) {
        mPrefs.edit().putBoolean(PREF_SERVER_PARKED_DETECTION_STATUS, enable).apply();
    }

    /**
     * Writes to the same key that PREF_STMP_ADVERTISING_TRACKING_ENABLED exposes, so setBoolean
     * with that key has the same effect.
     */
    public void setAdvertisingTrackingEnabled(boolean enabled){
        mPrefs.edit().putBoolean(PREF_STMP_ADVERTISING_TRACKING_ENABLED, enabled).apply();
    }

    /**
     * Falls back to false when the key has never been written.
     */
    public boolean isAdvertisingTrackingEnable(){
        return mPrefs.getBoolean(PREF_STMP_ADVERTISING_TRACKING_ENABLED, false);
    }

    /*
     * Parking management
     */

    public void saveAllParkings(String parkings) {
        // Stores the whole serialized collection as one string and replaces any earlier value;
        // nothing is merged.
        mPrefs.edit().putString(PREF_SETTINGS_PARKING, parkings).apply();
    }

    public String getSavedParkings() {
        // Returns an empty string, not null, when nothing has been saved.
        return mPrefs.getString(PREF_SETTINGS_PARKING, "");
    }

    public void saveAllFamiliarVisits(String familiarVisits) {
        mPrefs.edit().putString(PREF_SETTINGS_FAMILIAR_VISIT, familiarVisits).apply();
    }

    public String getSavedFamiliarVisits() {
        return mPrefs.getString(PREF_SETTINGS_FAMILIAR_VISIT, "");
    }

    /**
     * Writes an empty string instead of removing the key, so getSavedFamiliarVisits returns ""
     * either way.
     */
    public void clearSavedFamiliarVisits() {
        mPrefs.edit().putString(PREF_SETTINGS_FAMILIAR_VISIT, "").apply();
    }

    /**
     * An empty string means no unfinished trip is recorded.
     */
    public String getUnfinishedStmpTripId(){
        return mPrefs.getString(PREF_STMP_TRIP_STATUS, "");
    }

    public void setUnfinishedStmpTripId(String tripId){
        mPrefs.edit().putString(PREF_STMP_TRIP_STATUS, tripId).apply();
    }

    /**
     * Removes the entry only if the given id equals the stored one ignoring case; for example,
     * with "ABC" stored, "abc" removes it, while "xyz" or null leaves it in place.
     */
    public void removeUnfinishedStmpTripId(String tripId){
        if (tripId != null && tripId.equalsIgnoreCase(getUnfinishedStmpTripId())) {
            mPrefs.edit().remove(PREF_STMP_TRIP_STATUS).apply();
        }
    }

    /**
     * Called for every key changed in this file, including writes made through this class's own
     * setters.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        init();
    }

    /**
     * False until setIsValidApiKey(true) has been called.
     */
    public boolean isValidAPIKey() {
        return mPrefs.getBoolean(IS_VALID_API_KEY, false);
    }

    public void setIsValidApiKey(boolean isValid) {
        mPrefs.edit().putBoolean(IS_VALID_API_KEY, isValid).apply();
    }

    public void setBatteryStartTimeStamp(long timeStamp){
        mPrefs.edit().putLong(PREF_BATTERY_START_TIME_STAMP, timeStamp).apply();
    }

    public void setBatteryStartLevel(float batteryStartLevel){
        mPrefs.edit().putFloat(PREF_BATTERY_START_LEVEL, batteryStartLevel).apply();
    }

    public void setLastChargingTimeStamp(long timeStamp){
        mPrefs.edit().putLong(PREF_LAST_CHARGING_TIME_STAMP, timeStamp).apply();
    }

    /**
     * -1 marks a timestamp that has never been recorded.
     */
    public long getBatteryStartTimeStamp(){
        return mPrefs.getLong(PREF_BATTERY_START_TIME_STAMP, -1);
    }

    /**
     * -1 marks a battery level that has never been recorded.
     */
    public float getBatteryStartLevel(){
        return mPrefs.getFloat(PREF_BATTERY_START_LEVEL, -1);
    }

    public long getLastChargingTimeStamp(){
        return mPrefs.getLong(PREF_LAST_CHARGING_TIME_STAMP, -1);
    }

    public void setBatteryReportingInterval(long batteryReportingInterval){
        mPrefs.edit().putLong(PREF_BATTERY_REPORTING_INTERVAL, batteryReportingInterval).apply();
    }

    public long getBatteryReportingInterval(){
        // -1 means no reporting interval has been stored.
        return mPrefs.getLong(PREF_BATTERY_REPORTING_INTERVAL, -1);
    }

    public boolean isTripRecordingEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_TRIP_RECORDING_STATUS, false);
    }

    public void setServerTripRecordingStatus(boolean status) {
        mPrefs.edit().putBoolean(PREF_SERVER_TRIP_RECORDING_STATUS, status).apply();
    }

    public boolean isTripRecordingEnabledInApp() {
        return mPrefs.getBoolean(PREF_TRIP_RECORDING_STATUS, false);
    }

    public void setTripRecordingStatusInApp(boolean status) {
        mPrefs.edit().putBoolean(PREF_TRIP_RECORDING_STATUS, status).apply();
    }

    /**
     * True only when all three server flags are false; since each one defaults to true, a fresh
     * install returns false.
     */
    public boolean isAllTraggaEventsDetectionDisabledOnServer() {
        return !isVacatedDetectionEnabledOnServer() && !isSearchDetectionEnabledOnServer()
                && !isParkedDetectionEnabledOnServer();
    }

    /**
     * Falls back to 3 seconds when the server has not supplied a delay.
     */
    public long getServerActivityRecognitionDelaySecs() {
        return mPrefs.getLong(PREF_SERVER_ACTIVITY_RECOGNITION_DELAY, DEFAULT_ACTIVITY_RECOGNITION_DELAY_SECS);

    }

    public void setServerActivityRecognitionDelaySecs(long activityRecognitionDelay) {
        mPrefs.edit().putLong(PREF_SERVER_ACTIVITY_RECOGNITION_DELAY, activityRecognitionDelay).apply();
    }

    public boolean isCellChangeAndGeoFencingEnabledOnServer() {
        return mPrefs.getBoolean(PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED, false);
    }

    public void setServerCellChangeAndGeoFencingEnabledStatus(boolean status) {
        mPrefs.edit().putBoolean(PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED, status).apply();
    }

    public boolean isSonyStaminaCheckEnable() {
        return mPrefs.getBoolean(PREF_SERVER_SONY_STAMINA_STATUS, false);
    }

    public void setSonyStaminaCheckEnable(boolean enable) {
        mPrefs.edit().putBoolean(PREF_SERVER_SONY_STAMINA_STATUS, enable).apply();
    }

    private static final String PREF_SETTINGS_ADVERT_ID = "mobi.valterex.sdk.SETTINGS.ADVERT_ID";

    public String getAdvertisingId(){
        return mPrefs.getString(PREF_SETTINGS_ADVERT_ID, "");
    }

    public void setAdvertisingId(String advertisingId){
        mPrefs.edit().putString(PREF_SETTINGS_ADVERT_ID, advertisingId).apply();
    }

    public boolean isDeviceOrientationCheckEnabled() {
        return mPrefs.getBoolean(PREF_SERVER_DEVICE_USAGE, false);
    }

    public void setDeviceOrientationCheckEnabled(boolean status) {
        mPrefs.edit().putBoolean(PREF_SERVER_DEVICE_USAGE, status).apply();
    }

    public void setCallbackWithoutLocation(boolean status) {
        mPrefs.edit().putBoolean(PREF_CALLBACK_WITHOUT_LOCATION, status).apply();
    }

    public boolean callbackWithoutLocationEnabled() {
        return mPrefs.getBoolean(PREF_CALLBACK_WITHOUT_LOCATION, false);
    }

    public void setTripRecordingMaxMillis(long tripRecordingMaxMillis) {
        mPrefs.edit().putLong(PREF_TRIP_RECORDING_MAX_MILLIS, tripRecordingMaxMillis).apply();
    }

    public long getTripRecordingMaxMillis() {
        // A stored value is already in milliseconds and is returned as is; only the default is
        // converted from seconds.
        return mPrefs.getLong(PREF_TRIP_RECORDING_MAX_MILLIS, DEFAULT_TRIP_RECORDING_MAX_SECS * 1000);
    }

    public void setPrefPauseTripRecordingOnMinBattery(float batteryPercentage) {
        mPrefs.edit().putFloat(PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY, batteryPercentage).apply();
    }

    /**
     * Falls back to 0.0 when unset.
     */
    public float getPrefPauseTripRecordingOnMinBattery() {
        return mPrefs.getFloat(PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY, DEFAULT_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY);
    }

    public void setLastCellId(String value) {
        mPrefs.edit().putString(PREF_LAST_CELL_ID, value).apply();

    }

    public String getLastCellId() {
        // Unlike most string getters here, this one returns null rather than "" when the key is
        // unset.
        return mPrefs.getString(PREF_LAST_CELL_ID, null);

    }

    public void setLastCellLocation(String value){
        mPrefs.edit().putString(PREF_LAST_CELL_LOCATION, value).apply();

    }

    public String getLastCellLocation(){
        // Also returns null when unset.
        return mPrefs.getString(PREF_LAST_CELL_LOCATION, null);

    }

    public boolean shouldPauseTripRecording() {
        Store store = Store.getInstance();
        // True once the current time passes start + max. For example, with start 1,000,000, max
        // 3,600,000 and now 4,700,000: 1,000,000 + 3,600,000 − 4,700,000 = −100,000 < 0, so
        // recording should pause.
        return store.getStartTime() + getTripRecordingMaxMillis() - System.currentTimeMillis() < 0;
    }

    /**
     * Generic accessors for any key in this file; per SharedPreferences, reading a key that holds
     * a value of a different type throws ClassCastException.
     */
    public long getLong(String prefName, long defaultValue){
       return mPrefs.getLong(prefName, defaultValue);
    }
    public void setLong(String prefName, long value){
        mPrefs.edit().putLong(prefName, value).apply();
    }

    /**
     * Int and long are stored as separate types, so a key written with setInt must be read with
     * getInt.
     */
    public int getInt(String prefName, int defaultValue){
        return mPrefs.getInt(prefName, defaultValue);
    }

    public void setInt(String prefName, int value){
        mPrefs.edit().putInt(prefName, value).apply();
    }

    /**
     * The caller chooses the default, so different callers can see different fallbacks for the
     * same unset key.
     */
    public boolean getBoolean(String prefName, boolean defaultValue){
        return mPrefs.getBoolean(prefName, defaultValue);
    }
    public void setBoolean(String prefName, boolean value){
        mPrefs.edit().putBoolean(prefName, value).apply();
    }

    /**
     * Like the typed setters, this writes with apply(), so the value is visible in memory at once
     * and written to disk later.
     */
    public void setString(String prefName, String value) {
        mPrefs.edit().putString(prefName, value).apply();
    }

    public String getString(String prefName, String defaultValue){
        return mPrefs.getString(prefName, defaultValue);
    }
}
