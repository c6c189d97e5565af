/*
 * Static helpers for an Android trip-detection SDK: they format timestamps as ISO 8601 text, read
 * device state (battery, charging, GPS, network, airplane mode, Play services, permissions,
 * running services), build hashed device identifiers, and send in-app broadcasts. Several methods
 * build on each other: getNewTripUuid and getEventUDID call getDeviceIdentifier, which hashes
 * ANDROID_ID through getSHA256Hash, and then append timeStampToISO8601String output.
 * enoughBatteryLevel builds on getBatteryLevel, and stopTraggaIfNotAllPermissionsGranted builds on
 * isAllRequiredPermissionsGranted and isPermissionGranted. The class holds no mutable state;
 * shared state lives in Settings, Store, Alarm and PredictIOSdk.
 */
package io.predict.sdk.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DetectedActivity;

import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.PredictIOStatus;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.detection.Settings;
import io.predict.testapp.valterex.TripDetails;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    final public static float MIN_PITCH = -80;
    final public static float MAX_PITCH = -20;
    final public static float GEOFENCE_RADIUS = 50; //meters
    final public static int METERS_IN_KM = 1000;
    final public static long MILLIS_ONE_MIN = 60 * 1000;
    final public static long MILLIS_ONE_SEC = 1000;
    final public static long ONE_MILLI = 1;
    final public static String EMPTY_STRING = "";
    final public static int MIN_USER_USAGE_PERCENT = 30;

    final public static long DELAY_BY_ACTIVITY_RECOGNITION = 40000;
    public static final boolean TRIP_VALIDATION_ENABLED = true;
    public static final boolean VACATED_VALIDATION_ENABLED = true;

    /**
     * Pattern gives year-month-day, a literal T, the time with three-digit milliseconds, and a
     * numeric zone offset such as +0200 taken from the default time zone.
     */
    private static final String DATE_TIME_ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe, so one
     * shared instance could corrupt output when callers run on several threads.
     */
    static final public String dateToISO8601String(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_ISO8601_FORMAT);
        return sdf.format(date);
    }

    /**
     * DateFormat.format(Object) treats the boxed long as epoch milliseconds, so this gives the
     * same text as dateToISO8601String(new Date(timeStamp)).
     */
    static final public String timeStampToISO8601String(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_ISO8601_FORMAT);
        return sdf.format(timeStamp);
    }


    static public void notifyUser(Context context, String MessageId) {
        Toast.makeText(context, MessageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same short toast as the String overload, but the text is looked up from a string resource
     * id.
     */
    public static void notifyUser(Context context, int nResourceId) {
        Toast.makeText(context, nResourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Activity overload: when Play services are missing or outdated it also shows the library's
     * error dialog with request code 0. The Context overload below only reports the status.
     */
    public static boolean servicesConnected(Activity context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            googleApiAvailability.getErrorDialog(context, status, 0).show();
            return false;
        }
    }

    public static boolean servicesConnected(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    public static float getBatteryLevel(Context context) {
        // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing has to be unregistered later.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // If either extra is absent, a neutral 50 percent is returned instead of a reading.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // Result is a percentage from 0 to 100; for example, level 3 with scale 5 gives 3 / 5 *
        // 100 = 60.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    static public void print(String format, Object... args) {
    }

    static public void print(String s) {
    }

    public static void print(Throwable t) {
    }

    static public void print(String msg1, String msg2) {
    }

    /**
     * True only when the GPS provider itself is enabled; network-based location does not count.
     */
    public static boolean isGPSOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isServiceRunningInOS(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no practical limit on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // Both the class name and this app's package name must match, so a service with
                // the same class name in another app is not counted.
                if (context.getPackageName().equals(service.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNotify(Context context) {
        String ServerTransportMode = Settings.getInstance(context).getString("server_transport_mode_prediction_callback_mode", Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);
        String detectedMode = Store.getInstance().getTransportMode().getValue();

        // if SDK is in trip recording mode then always notify
        // if TM notify is All, notify always
        // else check if detectedMode matches ServerTransportMode
        boolean isTrippingEnabled = PredictIOSdk.isTripRecordingEnabled(context);
        // Notification is on if trip recording is enabled, if the server mode is ALL, if the
        // server mode equals the detected mode, or if the detected mode is UNDETERMINED. For
        // example, server mode "car" with detected mode "walk" and recording off gives false.
        boolean isEnabled = isTrippingEnabled ||
                ServerTransportMode.equals(TransportModeStore.ALL.getValue()) ||
                ServerTransportMode.equals(detectedMode) || TransportModeStore.UNDETERMINED.getValue().equals(detectedMode);

        Log.write("notifyEnabled= " + isEnabled + " ServerTransportMode= " + ServerTransportMode);

        return isEnabled;
    }

    public static String getDeviceIdentifier(Context context) {
        // The raw ANDROID_ID is never returned; callers get its 64-character hex SHA-256 hash, or
        // an empty string when the id is null or blank.
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String hashedDeviceId = getSHA256Hash(androidId);
        return hashedDeviceId;
    }

    public static String getSHA256Hash(String plainText) {
        String passwordToHash = "";

        // Null, empty or whitespace-only input returns EMPTY_STRING without hashing.
        if (plainText == null || plainText.trim().equals("")) {
            passwordToHash = EMPTY_STRING;
        } else {
            // The letter P is appended before hashing, so the digest differs from a plain SHA-256
            // of the input.
            String massagedText = plainText + "P"; //Massaging the plain text
            byte[] passwordBytes = null;

            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.reset();
                // getBytes() uses the platform default charset, so non-ASCII input hashes
                // according to that charset.
                passwordBytes = sha256.digest(massagedText.getBytes());
                StringBuffer HexStringBuffer = new StringBuffer();
                for (byte passwordByte : passwordBytes) {
                    // Masking with 0xff turns the signed byte into 0 to 255; byte -1 becomes 255,
                    // giving "ff".
                    String hex = Integer.toHexString(0xff & passwordByte);
                    // A one-digit value is left-padded with 0, so byte 10 gives "0a" and every
                    // byte adds exactly two characters: 32 bytes give 64.
                    if (hex.length() == 1) HexStringBuffer.append('0');
                    HexStringBuffer.append(hex);
                }

                passwordToHash = HexStringBuffer.toString();

            } catch (NoSuchAlgorithmException e) {
                // If SHA-256 is unavailable, passwordToHash is still "" from its initialisation,
                // so the caller gets an empty string.
                e.printStackTrace();
            }

        }
        return passwordToHash;
    }

    public static double getBatteryCapacity(Context context) {
        Object mPowerProfile_ = null;
        double batteryCapacity = -1.0;

        try {
            final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
            // PowerProfile is reached by reflection because it is not public SDK API; it is built
            // with the given Context.
            mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS).getConstructor(Context.class).newInstance(context);
            // Any failure in lookup, construction, invocation or the Double cast is caught below,
            // and -1.0 is returned.
            batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile_, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batteryCapacity;
    }

    /**
     * The new interval is stored first, the existing battery alarm is removed, the start level is
     * written as -1, and the alarm is then rescheduled with the new interval, so only the new
     * schedule remains.
     */
    public static void resetBatteryReportingInterval(Context context, long interval) {
        Settings settings = Settings.getInstance(context);
        settings.setBatteryReportingInterval(interval);
        Alarm.removeBatteryTransmitScheduler(context);
        settings.setBatteryStartLevel(-1);
        Alarm.scheduleBatteryTransmitAlarm(context, interval);
    }

    /**
     * Only a connected Wi-Fi network counts here; a Wi-Fi network still connecting returns false,
     * unlike the next method.
     */
    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Returns true as soon as any network is CONNECTED or CONNECTING, whatever its type.
     */
    public static boolean isConnectedOrConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if ((networkInfos[i].getState() == NetworkInfo.State.CONNECTED) ||
                            (networkInfos[i].getState() == NetworkInfo.State.CONNECTING)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isTripValidForSubmission(TripDetails tripDetails) {
        boolean isValid = true;
        try {
            // Trips whose analysisTime is below 120 are rejected. Any exception while reading the
            // field, such as a null tripDetails or deviceUsageData, is caught and leaves the
            // result true.
            if (tripDetails.deviceUsageData.analysisTime < 120L)
                isValid = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    public static boolean isCharging(Context context){
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // A missing status extra yields -1, which matches neither state, so the result is
                // false. A full battery counts as charging.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isTrackerRunning(Context context) {
        // True only for ACTIVE; every other status counts as not running.
        return PredictIO.getInstance(context).getStatus() == PredictIOStatus.ACTIVE;
    }

    public static boolean isSonyDevice(){
        // Case-sensitive exact match on Build.BRAND.
        return "Sony".equals(android.os.Build.BRAND);
    }

    /**
     * Deletes the direct children of path whose names do not end with fileExclude. For example,
     * with ".log", "a.log" is kept and "b.txt" is removed. File.delete does not remove a non-empty
     * subdirectory, and nothing is recursive.
     */
    public static void deleteAllFilesInDir(final String path, final String fileExclude) {
        try {
            File dir = new File(path);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    // Each deletion has its own try, so one failing file does not stop the loop
                    // over the rest.
                    try {
                        File f = new File(dir, children[i]);
                        if (!f.getName().endsWith(fileExclude))
                            f.delete();
                    } catch (Exception e) {

                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static boolean enoughBatteryLevel(Context context) {
        boolean hasEnoughBatteryLevel = true;
        try {
            float batteryLevel = getBatteryLevel(context);
            float minBatteryLevelRequired = Settings.getInstance(context).getPrefPauseTripRecordingOnMinBattery();
            // The comparison is strict: level 20.0 with a minimum of 20 gives false. If reading
            // the level or settings throws, the result stays true.
            hasEnoughBatteryLevel = batteryLevel > minBatteryLevelRequired;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasEnoughBatteryLevel;
    }

    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {

        // Below API 17 the flag is read from Settings.System, otherwise from Settings.Global. A
        // missing value defaults to 0, meaning off.
        if(Build.VERSION.SDK_INT < 17) {
            return android.provider.Settings.System.getInt(context.getContentResolver(),android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return android.provider.Settings.Global.getInt(context.getContentResolver(),android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public static int getHzToMicros(double frequencyInHz, long defaultFrequencyInHz) {
        // Only an exact 0.0 frequency switches the divisor to defaultFrequencyInHz, which avoids
        // dividing by zero. At 50 Hz the period is 1/50 = 0.02 s, giving 20000 micros. The cast to int
        // truncates fractions of a microsecond.
        double samplePeriodInSeconds = 1.0 / ((frequencyInHz == 0.0) ? defaultFrequencyInHz : frequencyInHz);
        int samplePeriodInMicros = (int) (samplePeriodInSeconds * 1000000);
        return samplePeriodInMicros;
    }

    /**
     * Inverse of getHzToMicros: 20000 micros gives 0.02 s and then 50.0 Hz. An input of 0 gives
     * Infinity, because double division by zero does not throw.
     */
    public static double getMicrosToHz(int periodInMicros){
        double periodInSec = (double)periodInMicros/1000000;
        return 1/periodInSec;
    }

    public static boolean isMainThread(){
        // A thread without a Looper gets null from myLooper, so the result is false.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /*
      If all the permissions required for Trip Recording are not granted,
      pause trip recording.

      Returns
      -------
      boolean
            true - if trip recording is paused
            else false
     */
    public static boolean stopTraggaIfNotAllPermissionsGranted(Context context){
        boolean isTripRecordingPaused = false;

        // The SDK is paused whenever any required permission is missing. If pause throws, the
        // stack trace is printed and the method still returns true.
        if (!isAllRequiredPermissionsGranted(context)){
            try{
                PredictIOSdk.pause(context);
            }catch (Exception e){
                e.printStackTrace();
            }

            isTripRecordingPaused = true;
        }

        return isTripRecordingPaused;
    }

    /*
    Returns
    -------
    boolean
        true - if all the required permissions are granted

     */
    public static boolean isAllRequiredPermissionsGranted(Context context) {
        boolean  isAllPermissionsGranted = false;
        // Stops at the first permission not granted and returns false. An empty permission list
        // leaves the loop unentered and gives true.
        for (String permission : PredictIO.getAllRequiredDangerousPermissions()) {
            if (!isPermissionGranted(context, permission)) {

                return isAllPermissionsGranted;
            }
        }

        isAllPermissionsGranted = true;
        return isAllPermissionsGranted;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // ContextCompat checks the permission for this process; only PERMISSION_GRANTED counts, so
        // a denial returns false.
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static String getDetectedActivityName (int detectedActivityCode) {
        String detectedActivityName;

        // Codes with no case here, such as WALKING or RUNNING, fall to default and map to
        // "unknown", the same as UNKNOWN itself.
        switch (detectedActivityCode){
            case DetectedActivity.IN_VEHICLE:
                detectedActivityName =  "in_vehicle";
                break;

            case DetectedActivity.ON_BICYCLE:
                detectedActivityName =  "on_bicycle";
                break;

            case DetectedActivity.ON_FOOT:
                detectedActivityName =  "on_foot";
                break;

            case DetectedActivity.STILL:
                detectedActivityName =  "still";
                break;

            case DetectedActivity.TILTING:
                detectedActivityName =  "tilting";
                break;

            case DetectedActivity.UNKNOWN:
                detectedActivityName =  "unknown";
                break;

            default:
                detectedActivityName =  "unknown";
        }
        return detectedActivityName;
    }

    public static Date getDateFromTimestamp(long timestampInMilliSeconds){
       // A timestamp of 0 is treated as absent and yields null rather than the epoch date.
       return  timestampInMilliSeconds == 0 ? null : new Date(timestampInMilliSeconds);
    }


    public static void sendEventBroadcast(Context context, PIOTripSegment tripSegment, String eventBroadCastName){
        // The action name is the caller's event name. Receivers must register for that action and
        // read the segment under the key "PIOTripSegment".
        Intent broadcastIntent = new Intent(eventBroadCastName);
        broadcastIntent.putExtra("PIOTripSegment", tripSegment);

        // LocalBroadcastManager delivers only to receivers registered inside this app's process,
        // not to other apps.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(broadcastIntent);
    }

    public static void sendEventBroadcast(Context context, Location location, String eventBroadCastName) {
        Intent broadcastIntent = new Intent(eventBroadCastName);
        // Same delivery as the overload above, but the payload is a Location under the key
        // "Location".
        broadcastIntent.putExtra("Location", location);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(broadcastIntent);
    }


    public static String getNewTripUuid(Context context, long timeStamp) {
        //TripUuid to include device identifier + timeStamp
        final String TRIP_UUID_FORMAT = "%s-%s";
        String deviceId = getDeviceIdentifier(context);
        String tripStartTime = timeStampToISO8601String(timeStamp);

        // Result is the 64-character device hash, a hyphen, then the ISO 8601 start time. Two
        // trips on one device that start in the same millisecond get the same id.
        String tripUuid = String.format(TRIP_UUID_FORMAT, deviceId, tripStartTime);
        return tripUuid;
    }

    public static String getEventUDID(Context context, long timeStamp) {
        //Event Uuid to include device identifier + timeStamp
        final String EVENT_UUID_FORMAT = "%s-%s";
        String deviceId = getDeviceIdentifier(context);
        String tripStartTime = timeStampToISO8601String(timeStamp);

        // Built exactly as getNewTripUuid, so the same context and timestamp yield the same string
        // from either method.
        String eventUuid = String.format(EVENT_UUID_FORMAT, deviceId, tripStartTime);
        return eventUuid;
    }
}
