package io.predict.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import io.predict.sdk.PredictIOSdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the rows of a recorded trip, one file per kind of row (0 cell changes, 1 locations,
 * 4 events, 5 pressure, 7 phone state), each row led by the time.
 */
public class TripLogger {

    public static final String FILE_DIR = new File(Environment.getExternalStorageDirectory(), "TripRecorder").getPath();

    public static final int INDEX_EVENTS = 4;
    private static final int INDEX_ACTIVITY = 6;

    /**
     * The current trip's file for that index, named after the trip's start time.
     */
    private static File getFile(int index) {
        String trip = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(Store.getInstance().getStartTime()));
        return new File(FILE_DIR, trip + "-" + index + ".csv");
    }

    public static synchronized void appendOnFile(int index, String row) throws IOException {
        File file = getFile(index);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(Utils.timeStampToISO8601String(System.currentTimeMillis()) + "," + row + "\n");
        }
    }

    public static void appendEventOnFile(Context context, Intent intent) throws IOException {
        if (PredictIOSdk.isValidToLog(context)) {
            appendOnFile(INDEX_EVENTS, "broadcast," + intent.getAction());
        }
    }

    /**
     * columns holds the activity confidences by Log's activity columns.
     */
    public static void logActivityRecognition(Context context, String[] columns) {
        try {
            if (PredictIOSdk.isValidToLog(context)) {
                StringBuilder row = new StringBuilder("activity");
                for (int i = Log.IN_VEHICLE; i <= Log.RUNNING; i++) {
                    row.append(',').append(columns[i]);
                }
                appendOnFile(INDEX_ACTIVITY, row.toString());
            }
        } catch (IOException e) {
            Log.write(e);
        }
    }
}
