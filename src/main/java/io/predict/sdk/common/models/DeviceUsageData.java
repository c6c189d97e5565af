/*
 * Collects device usage counters for one analysis period and writes them as a single delimited CSV
 * row. getHeader gives the matching column names for the same separator, so a caller writes the
 * header once and then one toCSV row per period. The columns follow the order of these two
 * methods, not the order in which the fields are declared.
 */
package io.predict.sdk.common.models;

import java.io.Serializable;

/**
 * Model class for all device usage stats
 */
public class DeviceUsageData implements Serializable {

    public long userPresenceTime;
    public long wifiConnectTime;
    public long screenOffCount;
    public long screenOnCount;
    public long internetUsage;
    public long mobileInternetUsage;
    public long analysisTime;
    public long appsInstalledOrUpdated;
    public long appsUnInstalled;
    public long appsUpdated;
    public long powerConnectedCount;
    public long powerDisconnectedCount;
    public long dockChangesCount;
    public long userPresenceCount;
    public long configChangesCount;


    /**
     * Returns fifteen column names in the exact order toCSV writes its values; a new counter must
     * go in at the same position in both methods or every later column shifts.
     */
    public static String getHeader(String SEP) {
        return "analysis_time_sec" + SEP +
                "user_presence_time" + SEP +
                "wifi_connected_time" + SEP +
                "screen_on_count" + SEP +
                "screen_off_count" + SEP +
                "user_presence_count" + SEP +
                "apps_installed_or_updated" + SEP +
                "apps_un_installed" + SEP +
                "apps_updated" + SEP +
                "power_connect_count" + SEP +
                "power_disconnec_tcount" + SEP +
                "dock_changes_count" + SEP +
                "internet_usage_mb" + SEP +
                "mobile_internet_usage" + SEP +
                "config_changes_count_orientation";
    }

    /**
     * Each value is followed by the separator except the last, so SEP "," with analysisTime 60 and
     * all else 0 gives "60,0,0,...,0" with fifteen entries and no trailing comma.
     */
    public String toCSV(String SEP) {
        return analysisTime + SEP +
                userPresenceTime + SEP +
                wifiConnectTime + SEP +
                screenOnCount + SEP +
                screenOffCount + SEP +
                userPresenceCount + SEP +
                appsInstalledOrUpdated + SEP +
                appsUnInstalled + SEP +
                appsUpdated + SEP +
                powerConnectedCount + SEP +
                powerDisconnectedCount + SEP +
                dockChangesCount + SEP +
                internetUsage + SEP +
                mobileInternetUsage + SEP +
                configChangesCount;
    }


}
