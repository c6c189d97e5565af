/*
 * Serializable record of one trip's vacated, searching and parked points, with their times,
 * battery levels and device usage data, plus a CSV export. getHeader gives the column names and
 * toCSV gives the matching row. Both must keep the same order: thirteen trip columns followed by
 * DeviceUsageData's own columns.
 */
package io.predict.testapp.valterex;

import android.content.Context;
import android.location.Location;

import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.DeviceUsageData;

import java.io.Serializable;

public class TripDetails implements Serializable {

    /**
     * Returns the straight-line distance in meters between the vacated and parked points. It
     * returns -1 when either point is still at 0,0, which counts as unset, or when the calculation
     * throws. For example, vacatedLat 0 with vacatedLon 0 gives -1 without calling
     * distanceBetween.
     */
    public double distanceCovered() {
        double d = -1;
        try {
            if (vacatedLat != 0 || vacatedLon != 0) {
                if (parkedLat != 0 || parkedLon != 0) {
                    float[] result = new float[1];
                    Location.distanceBetween(vacatedLat, vacatedLon, parkedLat, parkedLon, result);
                    d = result[0];
                }
            }
        } catch (Exception e) {
        }
        return d;
    }

    public static String getHeader(String SEP) {
        return           "distance_meter"+
                SEP  + "vacated_time"+
                SEP  + "searching_time" +
                SEP  + "parked_time" +
                SEP  + "vacated_latitude" +
                SEP  + "vacated_longitude" +
                SEP  + "searching_latitude" +
                SEP  + "searching_longitude" +
                SEP  + "parked_latitude" +
                SEP  + "parked_longitude" +
                SEP  + "vacated_battery_level" +
                SEP  + "searching_battery_level" +
                SEP  + "parked_battery_level" +
                SEP  + DeviceUsageData.getHeader(SEP);
    }
    public String toCSV(String SEP, Context context) {
        // A timestamp of 0 means not yet recorded and becomes an empty cell; any other timestamp
        // is written as ISO 8601 text.
        return distanceCovered() +SEP+
                (vacatedTimeStamp == 0 ? "" : Utils.timeStampToISO8601String(vacatedTimeStamp)) + SEP +
                (searchingTimeStamp == 0 ? "" : Utils.timeStampToISO8601String(searchingTimeStamp)) + SEP +
                (parkedTimeStamp == 0 ? "" : Utils.timeStampToISO8601String(parkedTimeStamp)) + SEP +
                vacatedLat  + SEP +
                vacatedLon   + SEP +
                searchingLat +SEP +
                searchingLon +SEP +
                parkedLat +SEP +
                parkedLon +SEP +
                vacatedBatteryLvl+SEP+
                searchingBatteryLvl+SEP+
                parkedBatteryLvl+ SEP + deviceUsageData.toCSV(SEP);
    }
    public double vacatedLat;
    public double vacatedLon;
    public double searchingLat;
    public double searchingLon;
    public double parkedLat;
    public double parkedLon;

    public float vacatedBatteryLvl;
    public float searchingBatteryLvl;
    public float parkedBatteryLvl;

    public String vacatedPredictedVehicle = "";
    public String parkedPredictedVehicle = "";
    /**
     * Set when the object is created, not when a trip event happens.
     */
    public long recordingStartTime = System.currentTimeMillis();
    public Location recordingStartLocation = null;
    public Location recordingEndLocation = null;
    public long vacatedTimeStamp = 0;
    public long searchingTimeStamp = 0;
    public long parkedTimeStamp = 0;
    /**
     * Starts non-null so toCSV can append its columns.
     */
    public DeviceUsageData deviceUsageData = new DeviceUsageData();
}
