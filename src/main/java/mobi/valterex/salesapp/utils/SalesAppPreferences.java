/*
 * Singleton over one private SharedPreferences file that keeps a trip counter and a text log.
 * Every update reads the stored value, then writes the new one back with apply, so the disk write
 * happens asynchronously and the read and write are not one atomic step.
 */
package mobi.valterex.salesapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SalesAppPreferences {

    private final static String PREFERENCES_NAME = "mobi.valterex.salesapp.utils.SalesAppPreferences";

    private static final String TRIPS_COUNT = "TRIPS_COUNT";
    private static final String LOGS = "LOGS";


    public static String LINE_SEP = "\n";

    private static SalesAppPreferences mInstance = null;
    SharedPreferences prefs;

    /**
     * The first caller's context builds the only instance; contexts passed in later calls are
     * ignored.
     */
    public static synchronized SalesAppPreferences getInstance(Context context){
        if (mInstance == null) {
            mInstance = new SalesAppPreferences(context);
        }
        return mInstance;
    }

    private SalesAppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void doIncrementInTripsCount() {
        prefs.edit().putInt(TRIPS_COUNT, getTripsCount() + 1).apply();
    }

    public void addLog(String logsRow) {
        // Each new row is put in front, so getLogs returns the newest row first; the log grows
        // until clearPreferences removes it.
        prefs.edit().putString(LOGS, logsRow + LINE_SEP + getLogs()).apply();
    }


    public void clearPreferences() {
        prefs.edit().clear().apply();
    }

    public int getTripsCount() {
        // Returns 0 before the first increment or after clearPreferences.
        return prefs.getInt(TRIPS_COUNT, 0);
    }

    public String getLogs() {
        return prefs.getString(LOGS, "");
    }


}
