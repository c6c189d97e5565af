/*
 * Holds the in-memory state of one trip detection run as a process-wide singleton and persists a
 * few values in shared preferences. Activity readings flow through addActivity into a rolling
 * window, and getActivityStatus and getActivityConfidence later read from that window. Trip times,
 * locations, zones and UUIDs feed getPIOTripSegmentCopy, which builds the callback segment. reset
 * discards the instance and clears the store preferences, but the two static fields and the
 * webhook preferences that hold custom params are left as they were.
 */
package io.predict.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.DetectedActivity;

import io.predict.PIOTripSegment;
import io.predict.PIOZone;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.thirdparty.gson.Gson;
import io.predict.sdk.thirdparty.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Store {

    /**
     * Static, so it keeps the last addActivity result across reset; -1 means no agreeing window
     * was seen.
     */
    private static int sLastActivity = -1;
    private static PIOTripSegment sArrivedPIOTripSegment;

    private TransportModeStore mTransportMode = TransportModeStore.UNDETERMINED;
    /**
     * Rolling window of the most recent readings, capped by addActivity at the configured buffer
     * size.
     */
    private ArrayList<DetectedActivity> mActivities = new ArrayList<>();
    private PIOZone mDepartureZone;
    private PIOZone mArrivalZone;
    private boolean mInVehicle = false;
    private boolean mParkAlarmSet = false;
    private boolean mActive = false;
    private boolean mIsOnFootHighConfidence = false;
    /**
     * Becomes true only through setEndLocation or setEndLocationAvailable, and gates whether
     * mEndLocation goes into the callback segment.
     */
    private boolean mIsEndLocationAvailable = false;
    private boolean mIsNotACar = false;
    /**
     * Starts at construction time, so a fresh Store after reset measures durations from that
     * moment.
     */
    private long mStartTime = System.currentTimeMillis();
    private String mCellLocation = null;
    private String mCurrentEventUUID;
    private String mTripSegmentUUID;
    private Location mStartLocation = new Location("startLocation");
    private Location mEndLocation = new Location("endLocation");
    private long mLastSearchTime = 0;
    private long mParkAlarmTime = 0;
    private long mEndTime = 0;
    private long mSonyStaminaCheckTime = 0;
    private ClusterItem mMapHomeZone, mParkingHomeZone;
    private ArrayList<ClusterItem> mZones = new ArrayList<>();
    private HashMap<String, String> mCustomParamsMap;
    private int mUserDeviceUsageCount = 0;
    private int mUserDeviceUsageTotal = 0;

    private static Store sValteRexStore;
    public static final int DEFAULT_BUFFER_SIZE = 3;

    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), used by isAlreadySearching.
     */
    public static final long SEARCH_RESET_TIME = 5 * 60 * 1000;

    private static final String PREF_STORE = "mobi.valterex.sdk.STORE";
    private static final String PREF_WEBHOOK_STORE = "mobi.valterex.sdk.WEBHOOK_STORE";
    private static final String PREF_APP_ACTIVE_TIME_STAMP = "mobi.valterex.sdk.STORE.APP_ACTIVE_TIME_STAMP";
    private static final String PREF_APP_ACTIVE_INTERVAL = "mobi.valterex.sdk.STORE.APP_ACTIVE_INTERVAL";
    private static final String PREF_LAST_SEEN_ACTIVITY = "mobi.valterex.sdk.STORE.LAST_SEEN_ACTIVITY";
    private static final String PREF_CUSTOM_PARAMS_MAP = "mobi.valterex.sdk.STORE.PREF_CUSTOM_PARAMS_MAP";

    private Gson mGson;

    /**
     * Singleton constructor for this store
     */
    private Store() {
        // Building a Store also resets the state machine and callback singletons, so both
        // getInstance's first call and reset restart them together.
        mGson = new Gson();
        StateMachine.getInstance().reset();
        PredictIOCallbacks.getInstance().reset();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Store getInstance() {
        if (sValteRexStore == null) {
            sValteRexStore = new Store();
        }
        return sValteRexStore;
    }

    public static void setArrivedPIOTripSegment(PIOTripSegment arrivedPIOTripSegment) {
        sArrivedPIOTripSegment = arrivedPIOTripSegment;
    }

    public void setDepartureZone(PIOZone departureZone) {
        this.mDepartureZone = departureZone;
    }

    public void setArrivalZone(PIOZone arrivalZone) {
        this.mArrivalZone = arrivalZone;
    }

    /**
     * Adds data from google api to activity buffer
     *
     * @param context          CONTEXT
     * @param mostProbableActivity current detected Google Api activity type
     * @return int activity Type
     */
    public int addActivity(Context context, DetectedActivity mostProbableActivity) {
        // Returns a reading type only when the whole window agrees. Otherwise it returns -1. With
        // buffer size 3 and the window [IN_VEHICLE, IN_VEHICLE], adding IN_VEHICLE fills it and
        // returns IN_VEHICLE. Adding ON_FOOT next drops the oldest entry, leaving [IN_VEHICLE,
        // IN_VEHICLE, ON_FOOT], which returns -1.
        int detectedActivity = -1;
        int bufferSize = getActivityBufferSize(context);
        detectedActivity = mostProbableActivity.getType();
        // Discard activity tilting as soon as it appears
        if (detectedActivity == DetectedActivity.TILTING) {
            return -1;
        }
        mActivities.add(mostProbableActivity);
        if (mActivities.size() < bufferSize) {
            // Received activity added to placeholder, but does not have enough points to declare transport as inVehicle just yet
            return -1;
        }

        // Discard first point as soon as appropriate detected activity accumulation size in placeholder is reached
        if (mActivities.size() > bufferSize) {
            mActivities.remove(0);
        }

        // Detection happens only when all received points contain the same activity type
        for (int i = 0; i < mActivities.size() - 1; i++) {
            if (mostProbableActivity.getType() != mActivities.get(i).getType()) {
                detectedActivity = -1;
                break;
            }
        }

        // Also stores -1 on disagreement, so getLastActivity reflects the latest call rather than
        // the latest detection.
        sLastActivity = detectedActivity;
        return detectedActivity;

    }

    private int getActivityBufferSize(Context context) {
        // Reads the window length from settings, falling back to 3.
        return Settings.getInstance(context).getInt("number_of_consecutive_activity_readings_for_detection", DEFAULT_BUFFER_SIZE);
    }

    public int getActivityConfidence(Context context) {
        int activityConfidence = 0;
        for (DetectedActivity mostProbableActivity : mActivities) {
            activityConfidence += mostProbableActivity.getConfidence();

        }
        // Divides by the configured buffer size rather than the window's current length, so a
        // partly filled window gives a lower average. With buffer size 3, readings of 80, 90 and
        // 70 give 240 / 3 = 80, while a single reading of 90 gives 30.
        return activityConfidence / getActivityBufferSize(context);
    }

    /**
     * Starts a new detection period: the old readings are dropped, the store is marked active and
     * timing restarts now.
     */
    public void cellLocationChanged() {
        mActivities.clear();
        mActive = true;
        setStartTime(System.currentTimeMillis());
    }

    public void geofenceBreached() {
        mActivities.clear();
        setActive(true);
        setStartTime(System.currentTimeMillis());
    }

    /**
     * Returns the shared type once the window is full and uniform, -2 while it is still filling,
     * and -1 when it is empty or mixed.
     */
    public int getActivityStatus(Context context) {

        int activityStatus = -1;

        if (this.mActivities.size() >= getActivityBufferSize(context)) {
            activityStatus = mActivities.get(0).getType();
            for (DetectedActivity curr : mActivities) {
                if (activityStatus == curr.getType()) {
                    continue;
                }
                return -1;
            }
        } else if (mActivities.size() > 0) {
            activityStatus = -2;
        }
        return activityStatus;
    }

    public PIOZone getmDepartureZone() {
        return mDepartureZone;
    }

    public PIOZone getmArrivalZone() {
        return mArrivalZone;
    }

    public ArrayList<DetectedActivity> getActivities() {
        return mActivities;
    }

    public void setActivities(ArrayList<DetectedActivity> activities) {
        this.mActivities = activities;
    }

    /**
     * Clearing the window makes the next detection wait for a fresh full set of readings.
     */
    public void setInVehicle(boolean inVehicle) {
        mInVehicle = inVehicle;
        clearActivityArray();
    }

    public boolean isParkAlarmSet() {
        return mParkAlarmSet;
    }

    public void setParkAlarmStatus(boolean parkAlarmSet, long parkAlarmTime) {
        // Only on the change from unset to set, the trip end time is recorded as 40 seconds before
        // now.
        if (!mParkAlarmSet && parkAlarmSet) {
            setEndTime(System.currentTimeMillis() - 40 * 1000);
        }
        mParkAlarmSet = parkAlarmSet;
        // The alarm time is kept only while the alarm is set; clearing it stores 0.
        if (mParkAlarmSet) {
            mParkAlarmTime = parkAlarmTime;
        } else {
            mParkAlarmTime = 0;
        }
    }

    public long getEndTime() {
        return mEndTime;
    }

    public boolean isParkAlarmShort() {
        // True when the alarm time is less than a minute away or already past. An unset alarm
        // holds 0, which gives a negative interval and therefore true.
        long interval = mParkAlarmTime - System.currentTimeMillis();
        return interval < Utils.MILLIS_ONE_MIN;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public void setTransportMode(TransportModeStore mode) {
        mTransportMode = mode;
    }

    public TransportModeStore getTransportMode() {
        return mTransportMode;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    /**
     * Elapsed time since mStartTime in milliseconds.
     */
    public long getDurationFromCurrentTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    /**
     * Can be negative while mEndTime is still 0 or older than the start time.
     */
    public long getTripDuration() {
        return mEndTime - mStartTime;
    }

    public String getCellLocation() {
        return mCellLocation;
    }

    public void setCellLocation(String cellLocation) {
        this.mCellLocation = cellLocation;
    }

    public Location getStartLocation() {
        return mStartLocation;
    }

    public void setStartLocation(Location mStartLocation) {
        this.mStartLocation = mStartLocation;
    }

    public Location getEndLocation() {
        return mEndLocation;
    }

    public void setEndLocation(Location endLocation) {
        // Setting an end location also marks it as available for getPIOTripSegmentCopy.
        setEndLocationAvailable(true);
        this.mEndLocation = endLocation;
    }

    /**
     * Replaces the singleton with a new Store, which resets the state machine and callbacks again,
     * and clears the store preferences. The webhook preferences are not touched, so custom params
     * survive and are reloaded lazily by the new instance.
     */
    public synchronized void reset(Context context, String reason) {
        Log.write("TRACKER RESET:" + reason);
        sValteRexStore = null;
        sValteRexStore = new Store();
        SharedPreferences preferences = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
        System.gc();
    }

    public void clearActivityArray() {
        mActivities.clear();
    }

    public long getLastSearchTime() {
        return mLastSearchTime;
    }

    public void setLastSearchTime(long mLastSearchTime) {
        this.mLastSearchTime = mLastSearchTime;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isAlreadySearching() {
        // False until a search time is recorded, since 0 is far in the past, and true for five
        // minutes after each setLastSearchTime.
        return (System.currentTimeMillis() - mLastSearchTime) < SEARCH_RESET_TIME;
    }

    public ArrayList<ClusterItem> getZones() {
        return mZones;
    }

    public void setZones(ArrayList<ClusterItem> mZones) {
        // Copies the given list into a new one and re-appends the home zones, so they survive any
        // replacement of the zone list.
        this.mZones = new ArrayList<>();
        this.mZones.addAll(mZones);
        if (mMapHomeZone != null) {
            this.mZones.add(mMapHomeZone);
        }
        if (mParkingHomeZone != null) {
            this.mZones.add(mParkingHomeZone);
        }
        Log.write("Zones Updated " + this.mZones.size());
    }

    public void setParkingHomeZone(double parkingLat, double parkingLong) {
        // Removes the previous parking home zone before adding its replacement, keeping only one
        // in mZones. The timestamp is the current time.
        mZones.remove(mParkingHomeZone);
        mParkingHomeZone = new ClusterItem(ClusterItem.ZoneType.PARKING,
                new ParkingLocation(parkingLat, parkingLong, System.currentTimeMillis(), 0.0F));
        mZones.add(mParkingHomeZone);
    }

    public void setMapHomeZone(double parkingLat, double parkingLong) {
        // Works the same way as setParkingHomeZone, but for the map home zone.
        mZones.remove(mMapHomeZone);
        mMapHomeZone = new ClusterItem(ClusterItem.ZoneType.MAP,
                new ParkingLocation(parkingLat, parkingLong, System.currentTimeMillis(), 0.0F));
        mZones.add(mMapHomeZone);
    }

    public int getUserDeviceUsagePercent() {
        int usagePercent = 0;
        // A zero total returns 0 instead of dividing.
        if (mUserDeviceUsageTotal == 0) {
            return usagePercent;
        }
        try {
            // Integer percentage rounded down, so 3 of 8 gives 300 / 8 = 37.
            usagePercent = mUserDeviceUsageCount * 100 / mUserDeviceUsageTotal;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usagePercent;
    }

    public void increaseUserDeviceUsageCount() {
        this.mUserDeviceUsageCount++;
    }

    public void increaseUserDeviceUsageTotal() {
        this.mUserDeviceUsageTotal++;
    }

    public void setSonyStaminaCheckTime(long sonyStaminaCheckTime) {
        // Formats the time as hours, minutes and seconds only for the log line; the stored value
        // is the raw millisecond time.
        String dsf = new SimpleDateFormat("HH:mm:ss").format(new Date(sonyStaminaCheckTime));
        Log.write("Alarm set for " + dsf);
        this.mSonyStaminaCheckTime = sonyStaminaCheckTime;
    }

    public boolean isStaminaModeOn() {
        // With no check time recorded, this always returns false.
        if (mSonyStaminaCheckTime == 0) {
            return false;
        }
        // True once the current time is past the check time plus Alarm.SONY_STAMINA_CHECK_DELAY.
        return (System.currentTimeMillis() - mSonyStaminaCheckTime - Alarm.SONY_STAMINA_CHECK_DELAY) > 0;
    }

    public void setIsNotACar(boolean isNotACar) {
        mIsNotACar = isNotACar;
    }

    public boolean isNotACar() {
        return mIsNotACar;
    }

    /**
     * Preferences cleared by reset.
     */
    private static SharedPreferences getStorePreferences(Context context) {
        return context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Preferences that reset does not clear, used for the custom params map.
     */
    private static SharedPreferences getWebhookStorePreferences(Context context) {
        return context.getSharedPreferences(PREF_WEBHOOK_STORE, Context.MODE_PRIVATE);
    }

    public static long getLastActiveTime(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        // Returns -1 when no active time has been stored.
        return preferences.getLong(PREF_APP_ACTIVE_TIME_STAMP, -1);
    }

    public static void setLastActiveTime(Context context, long lastActiveTime) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putLong(PREF_APP_ACTIVE_TIME_STAMP, lastActiveTime).apply();
    }

    public static void setSecondsSinceLastActive(Context context, long timeSince) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putLong(PREF_APP_ACTIVE_INTERVAL, timeSince).apply();
    }

    public static long getSecondsSinceLastActive(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        return preferences.getLong(PREF_APP_ACTIVE_INTERVAL, 0);
    }

    public static String getLastSeenActivity(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        // Stored as the activity's name string, and falls back to the name for STILL when none is
        // saved.
        return preferences.getString(PREF_LAST_SEEN_ACTIVITY, Utils.getDetectedActivityName(DetectedActivity.STILL));
    }

    public static void setLastSeenActivity(Context context, int lastSeenActivity) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putString(PREF_LAST_SEEN_ACTIVITY, Utils.getDetectedActivityName(lastSeenActivity)).apply();
    }

    public boolean isOnFootHighConfidence() {
        return mIsOnFootHighConfidence;
    }

    public void setOnFootHighConfidence(boolean isOnFootHighConfidence) {
        this.mIsOnFootHighConfidence = isOnFootHighConfidence;
    }

    public boolean isEndLocationAvailable() {
        return mIsEndLocationAvailable;
    }

    public void setEndLocationAvailable(boolean isEndLocationAvailable) {
        this.mIsEndLocationAvailable = isEndLocationAvailable;
    }

    public PIOTripSegment getPIOTripSegmentCopy(Context context) {
        // When the setting is enabled, both locations are left null in the segment. The end
        // location is also null until one has been set, and the stationary flag is always false
        // here.
        boolean shouldLocationFieldsBeNull = Settings.getInstance(context).callbackWithoutLocationEnabled();
        return new PIOTripSegment(mTripSegmentUUID, mCurrentEventUUID, Utils.getDateFromTimestamp(mStartTime),
                shouldLocationFieldsBeNull ? null : mStartLocation,
                Utils.getDateFromTimestamp(mEndTime),
                shouldLocationFieldsBeNull ? null : (mIsEndLocationAvailable ? mEndLocation : null),
                getTransportMode().getCallbackTransportMode(), mDepartureZone, mArrivalZone, false);
    }

    public PIOTripSegment getPIOTripSegmentCopy(Boolean isStationaryAfterArrival) {
        // Copies the static arrived segment with the caller's stationary flag, or returns null if
        // no arrived segment has been set.
        return sArrivedPIOTripSegment == null ? null : new PIOTripSegment(
                sArrivedPIOTripSegment.UUID,
                sArrivedPIOTripSegment.event_UUID,
                sArrivedPIOTripSegment.departureTime,
                sArrivedPIOTripSegment.departureLocation,
                sArrivedPIOTripSegment.arrivalTime,
                sArrivedPIOTripSegment.arrivalLocation,
                sArrivedPIOTripSegment.transportationMode,
                sArrivedPIOTripSegment.departureZone,
                sArrivedPIOTripSegment.arrivalZone,
                isStationaryAfterArrival);
    }

    public String getTripSegmentUUID() {
        return mTripSegmentUUID;
    }

    public void setTripSegmentUUID(Context context) {
        // Passes the current start time, so the start time should be set before this is called for
        // a new trip.
        mTripSegmentUUID = Utils.getNewTripUuid(context, getStartTime());
    }

    public int getLastActivity() {
        return sLastActivity;
    }

    public void setCustomParam(Context context, String key, String value) {
        // Loads the stored map first when none is loaded yet, so persisting keeps the earlier
        // params.
        getCustomParamsMap(context).put(key, value);
        persistCustomParamsMap(context);
    }

    private void persistCustomParamsMap(Context context) {
        SharedPreferences preferences = getWebhookStorePreferences(context);
        // Writes the whole map as JSON each time, replacing the earlier stored string.
        String jsonString = mGson.toJson(mCustomParamsMap);
        preferences.edit().putString(PREF_CUSTOM_PARAMS_MAP, jsonString).apply();
    }

    public HashMap<String, String> getCustomParamsMap(Context context) {
        // Loads lazily once per Store instance: an empty or absent string gives an empty map, and
        // otherwise the stored JSON is parsed.
        if (mCustomParamsMap == null) {
            SharedPreferences preferences = getWebhookStorePreferences(context);
            String jsonString = preferences.getString(PREF_CUSTOM_PARAMS_MAP, "");
            if (TextUtils.isEmpty(jsonString)) {
                mCustomParamsMap = new HashMap<>();
            } else {
                mCustomParamsMap = mGson.fromJson(jsonString, new TypeToken<HashMap<String, String>>() {
                }.getType());
            }
        }
        return mCustomParamsMap;
    }

    public String getmCurrentEventUUID() {
        return mCurrentEventUUID;
    }

    public void setmCurrentEventUUID(String currentEventUUID) {
        this.mCurrentEventUUID = currentEventUUID;
    }

    public void setmCurrentEventUUID(Context context) {
        // Generates a new event id from the current time, unlike the overload that takes a ready
        // string.
        this.mCurrentEventUUID = Utils.getEventUDID(context, System.currentTimeMillis());
    }
}
