/*
 * Turns location fixes, activity recognition confidences, hop/stop decisions, proximity scans,
 * interface callbacks and exceptions into text rows, and passes each row to writeOnFile with a
 * LOG_TYPE. Most row builders fill a String array whose slot positions are the int constants
 * below. getCommaSaperatedRow then stamps slots 0 and 1 with epoch milliseconds and an HH:mm:ss
 * time and joins the slots with commas. The rest concatenate the timestamp, time and message
 * themselves with ", " separators.
 */
package io.predict.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds comma-separated log rows for each log type.
 */
@SuppressLint("SimpleDateFormat")
public class Log {

    /**
     * Shared, mutable scenario label that goes into every file name; while it is null, string
     * concatenation in getFileName writes the text null.
     */
    public static String sScenario = null;
    public static final String VEHICLE_STARTED = "VEHICLE_STARTED";
    public static final String VEHICLE_STARTED_AGAIN = "VEHICLE_STARTED_AGAIN";
    public static final String VEHICLE_STOPPED = "VEHICLE_STOPPED";
    public static final String PARKING_VACATED = "PARKING_VACATED";
    public static final String CELL_CHANGE = "CELL_CHANGED";
    /**
     * Column positions of a location row; slots 0 and 1 are always overwritten with the time
     * columns, so data starts at slot 2.
     */
    public static final int TIME_STAMP = 0;
    public static final int TIME = 1;
    public static final int LAT = 2;
    public static final int LNG = 3;
    public static final int SPEED = 4;
    public static final int ACCURACY = 5;
    public static final int BEARING = 6;

    /**
     * Column positions of an activity row; each confidence is looked up through DetectedActivity's
     * own constants, so these numbers only choose the CSV column.
     */
    public static final int IN_VEHICLE = 2;
    public static final int ON_BICYCLE = 3;
    public static final int ON_FOOT = 4;
    public static final int STILL = 5;
    public static final int UNKNOWN = 6;
    public static final int TILTING = 7;
    public static final int WALKING = 8;
    public static final int RUNNING = 9;

    /**
     * Both are 2, the first slot after the two time columns, so an exception row has three
     * columns.
     */
    public static final int EVENT_INFO = 2;
    public static final int EXCEPTION_INFO = 2;

    public enum LOG_TYPE {
        LOCATION, ACTIVITY, EVENT, TAG,
        ACCELEROMETER, GYROSCOPE, EXCEPTION, SEARCH,
        HOPS_STOPS, PROXIMITY, INTERFACE, STMP
    }

    public static void write(String msg) {
    }

    public static void writeSTMPLogs(String msg) {
    }

    /**
     * Only the exception text and its top stack frame are recorded; an empty stack trace or a null
     * argument throws inside the try and is printed instead of logged.
     */
    public static void write(Exception e) {
        try {
            String exception = e.toString() + " at " + e.getStackTrace()[0].toString();
            String[] args = new String[EXCEPTION_INFO + 1];
            args[EXCEPTION_INFO] = exception;
            String dataCSV = getCommaSaperatedRow(args);
            writeOnFile(dataCSV, LOG_TYPE.EXCEPTION);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void write(Location location) {
        // Seven slots, 0 to 6; nothing is caught here, so a null location throws to the caller.
        String[] args = new String[BEARING + 1];
        args[LAT] = String.valueOf(location.getLatitude());
        args[LNG] = String.valueOf(location.getLongitude());
        args[SPEED] = String.valueOf(location.getSpeed());
        args[ACCURACY] = String.valueOf(location.getAccuracy());
        args[BEARING] = String.valueOf(location.getBearing());

        String dataCSV = getCommaSaperatedRow(args);
        writeOnFile(dataCSV, LOG_TYPE.LOCATION);
    }

    public static void write(ActivityRecognitionResult result, Context context) {
        // Indexed by DetectedActivity type; types absent from the result keep confidence 0.
        int[] activities = new int[DetectedActivity.RUNNING + 1];
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
            int key = detectedActivity.getType();
            int val = detectedActivity.getConfidence();
            activities[key] = val;
        }

        // RUNNING + 2 gives eleven slots: two time columns, the eight confidences in slots 2 to 9,
        // and slot 10, which is never set and is written as an empty column.
        String[] args = new String[RUNNING + 2];
        args[IN_VEHICLE] = String.valueOf(activities[DetectedActivity.IN_VEHICLE]);
        args[ON_BICYCLE] = String.valueOf(activities[DetectedActivity.ON_BICYCLE]);
        args[ON_FOOT] = String.valueOf(activities[DetectedActivity.ON_FOOT]);
        args[STILL] = String.valueOf(activities[DetectedActivity.STILL]);
        args[UNKNOWN] = String.valueOf(activities[DetectedActivity.UNKNOWN]);
        args[TILTING] = String.valueOf(activities[DetectedActivity.TILTING]);
        args[WALKING] = String.valueOf(activities[DetectedActivity.WALKING]);
        args[RUNNING] = String.valueOf(activities[DetectedActivity.RUNNING]);

        // TripLogger receives the array before getCommaSaperatedRow runs, so slots 0, 1 and 10 are
        // still null at that point.
        TripLogger.logActivityRecognition(context, args);

        String dataCSV = getCommaSaperatedRow(args);
        writeOnFile(dataCSV, LOG_TYPE.ACTIVITY);
    }


    /**
     * Mutates the caller's array: slots 0 and 1 are overwritten and every null becomes an empty
     * string. For example, {null, null, "1.5", null} becomes "<millis>,<HH:mm:ss>,1.5," because an
     * empty last slot still leaves the comma before it. Each call builds its own SimpleDateFormat,
     * so no formatter is shared between threads.
     */
    private static String getCommaSaperatedRow(String[] args) {
        args[TIME_STAMP] = String.valueOf((new Date()).getTime());
        args[TIME] = new SimpleDateFormat("HH:mm:ss").format(new Date());
        StringBuilder csr = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null)
                args[i] = "";
            csr.append(args[i]).append(args.length - 1 == i ? "" : ",");
        }

        return csr.toString();
    }

    private static String getCommaSaperatedRow(ArrayList<String> datarow) {
        java.util.Date date = new Date();
        StringBuilder csr = new StringBuilder();
        csr.append(String.valueOf(date.getTime()));
        csr.append(new SimpleDateFormat("HH:mm:ss").format(
                new Date()));
        // Null entries become empty strings in the caller's list as well as in the output.
        for (int i = 0; i < datarow.size(); i++) {
            if (datarow.get(i) == null)
                datarow.set(i, "");
            csr.append(datarow.get(i)).append(datarow.size() - 1 == i ? "" : ",");
        }
        return csr.toString();
    }

    private static void writeOnFile(String data, LOG_TYPE type) {
    }

    private static String getFileName(LOG_TYPE log_type) {
        String fileName;
        // Names follow <yyyyMMdd>-<sScenario>-<code>-<device model>.csv, for example
        // <yyyyMMdd>-<scenario>-LOC-<model>.csv for location rows, so the name changes whenever
        // the date does.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        fileName = date +
                "-" +
                sScenario +
                "-" +
                getScenarioCode(log_type) +
                "-" +
                Build.MODEL +
                ".csv";
        return fileName;
    }

    /**
     * TAG has no case and falls to the default, sharing the EVE code with EVENT.
     */
    public static String getScenarioCode(LOG_TYPE log_type) {
        String fileName;
        switch (log_type) {
            case ACCELEROMETER:
                fileName = "ACL";
                break;
            case EVENT:
                fileName = "EVE";
                break;
            case GYROSCOPE:
                fileName = "GYR";
                break;
            case LOCATION:
                fileName = "LOC";
                break;
            case ACTIVITY:
                fileName = "ACT";
                break;
            case EXCEPTION:
                fileName = "ERR";
                break;
            case SEARCH:
                fileName = "SE";
                break;
            case HOPS_STOPS:
                fileName = "SE_L";
                break;
            case PROXIMITY:
                fileName = "SE_P";
                break;
            case INTERFACE:
                fileName = "INT";
                break;
            case STMP:
                fileName = "STMP";
                break;
            default:
                fileName = "EVE";
                break;
        }
        return fileName;
    }

    public static void writeHopStop(Location mNewLocation, double mDeltaDirection, double mDifferenceSteady, boolean hopped, String provider) {
        // Eleven slots: the two time columns, the location values in slots 2 to 6, then
        // mDeltaDirection, mDifferenceSteady, HOP or STOP, and provider in slots 7 to 10; a null
        // provider becomes an empty column.
        String[] args = new String[BEARING + 5];

        args[LAT] = String.valueOf(mNewLocation.getLatitude());
        args[LNG] = String.valueOf(mNewLocation.getLongitude());
        args[SPEED] = String.valueOf(mNewLocation.getSpeed());
        args[ACCURACY] = String.valueOf(mNewLocation.getAccuracy());
        args[BEARING] = String.valueOf(mNewLocation.getBearing());

        args[BEARING + 1] = String.valueOf(mDeltaDirection);
        args[BEARING + 2] = String.valueOf(mDifferenceSteady);
        args[BEARING + 3] = hopped ? "HOP" : "STOP";
        args[BEARING + 4] = provider;
        String dataCSV = getCommaSaperatedRow(args);
        writeOnFile(dataCSV, LOG_TYPE.HOPS_STOPS);
    }

    public static void writeSearchProximity(String scan, String state) {
        // The LAT and LNG positions are used here only as column numbers 2 and 3 for scan and
        // state.
        String[] args = new String[LNG + 1];
        args[LAT] = scan;
        args[LNG] = state;
        String dataCSV = getCommaSaperatedRow(args);
        writeOnFile(dataCSV, LOG_TYPE.PROXIMITY);
    }

    public static void writeSearchingPoints(String msg) {
        // The row is built by hand rather than through getCommaSaperatedRow, so a null msg appears
        // as the text null; it goes to the same PROXIMITY type as writeSearchProximity.
        java.util.Date date = new Date();
        String timeStamp = String.valueOf(date.getTime());
        String formattedDate = new SimpleDateFormat("HH:mm:ss").format(
                new Date());
        String dataRow = timeStamp + ", " + formattedDate + ", " + msg;
        writeOnFile(dataRow, LOG_TYPE.PROXIMITY);
    }

    public static void writeInterfaceCallback(String interfaceName, String methodName) {
        java.util.Date date = new Date();
        String timeStamp = String.valueOf(date.getTime());
        String formattedDate = new SimpleDateFormat("HH:mm:ss").format(
                new Date());
        // Four columns separated by ", ", and nulls are written as the text null.
        String dataRow = timeStamp + ", " + formattedDate + ", " + interfaceName + ", " + methodName;
        writeOnFile(dataRow, LOG_TYPE.INTERFACE);
    }

    public static void writeSTMP(String msg) {
        java.util.Date date = new Date();
        String timeStamp = String.valueOf(date.getTime());
        String formattedDate = new SimpleDateFormat("HH:mm:ss").format(
                new Date());
        // Same three-column layout as writeSearchingPoints, sent with the STMP type.
        String dataRow = timeStamp + ", " + formattedDate + ", " + msg;
        writeOnFile(dataRow, LOG_TYPE.STMP);
    }
}
