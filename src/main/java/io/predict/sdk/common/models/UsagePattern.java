/*
 * Measures how a device is used over one analysis window. startPatternAnalyzing takes baseline
 * traffic counters, records whether the screen is on and Wi-Fi is connected, and resets every
 * event counter. While isAnalyzing is true, onReceiveEvent gets broadcasts from the receiver that
 * registerReceivers attaches, counts them, and adds up the open intervals of user presence and
 * Wi-Fi connection. finishPatternAnalyzing closes any interval still open, subtracts the traffic
 * baselines and copies the totals into a DeviceUsageData. Calls must come in the order start,
 * events, finish; events outside that window are ignored.
 */
package io.predict.sdk.common.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.receivers.UsagePatternReceiver;

import java.text.SimpleDateFormat;

public class UsagePattern {

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");

    private static final String SEP = " | ";


    /**
     * Set by startPatternAnalyzing and cleared by finishPatternAnalyzing; onReceiveEvent does
     * nothing while it is false.
     */
    private boolean isAnalyzing = false;

    private long mStartTimeStamp;
    /**
     * Start of the current presence interval; it is added to mTotalUserPresenceTime when the
     * screen turns off or the analysis finishes.
     */
    private long mLastUserPresenceTimeStamp;
    /**
     * Milliseconds of closed presence intervals; finishPatternAnalyzing divides by 1000 to report
     * seconds.
     */
    private long mTotalUserPresenceTime;
    /**
     * Start of the current Wi-Fi interval; it is set only when a connection is seen, so it is
     * stale while isConnectedToWifi is false.
     */
    private long mLastWifiConnectTimeStamp;
    private long mTotalWiFiConnectivityTime;

    /**
     * Baselines read from TrafficStats at start; these counters are cumulative, so finishing
     * subtracts them to get usage during the window.
     */
    private long mInternetBytesReceived = 0;
    private long mInternetBytesSent = 0;

    private long mMobileInternetBytesReceived = 0;
    private long mMobileInternetBytesSent = 0;

    /**
     * Event counters, reset at start and copied unchanged into DeviceUsageData at finish.
     */
    private long mScreenOnCount;
    private long mScreenOffCount;
    private long mUserPresenceCount;
    private long mPackageAddedCount;
    private long mPackageFullyRemovedCount;
    private long mPackageReplacedCount;
    private long mPowerConnectedCount;
    private long mPowerDisconnectedCount;
    private long mConfigChangesCount;
    private long mDockChangesCount;

    /**
     * Whether a presence or Wi-Fi interval is currently open; these flags stop an interval from
     * being closed twice.
     */
    private boolean isUserPresent = false;
    private boolean isConnectedToWifi;



    public boolean isAnalyzing() {
        return isAnalyzing;
    }

    /**
     * Of these actions, only screen, user-present, configuration, dock, power, Wi-Fi state and
     * connectivity changes are counted; shutdown, headset, phone-state and Bluetooth broadcasts
     * match no branch in onReceiveEvent and have no effect.
     */
    public static IntentFilter getDefaultIntentFilters(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        return filter;
    }

    /**
     * Package broadcasts carry a package: data URI, so the filter needs the "package" data scheme
     * to match them; this is why they get a filter separate from the default actions.
     */
    public static IntentFilter getPackageIntentFilters(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        return filter;
    }

    /**
     * Starts a new window and discards any earlier counts, so calling it twice restarts the
     * analysis at the second currentTime.
     */
    public void startPatternAnalyzing(Context context, long currentTime){

        isAnalyzing = true;
        mInternetBytesReceived = TrafficStats.getTotalRxBytes();
        mInternetBytesSent = TrafficStats.getTotalTxBytes();
        mMobileInternetBytesReceived = TrafficStats.getMobileRxBytes();
        mMobileInternetBytesSent = TrafficStats.getMobileTxBytes();
        mStartTimeStamp = currentTime;
        mLastUserPresenceTimeStamp = currentTime;
        mTotalUserPresenceTime = 0;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A screen that is already on counts as user presence, so a presence interval opens at
        // currentTime even though no USER_PRESENT broadcast has arrived.
        if(pm.isScreenOn()){
            isUserPresent = true;
        }else {
            isUserPresent = false;
        }

        mTotalWiFiConnectivityTime = 0;
        // A Wi-Fi interval opens only if Wi-Fi is already connected; otherwise it waits for a
        // connect event.
        if(Utils.isConnectedToWifi(context)){
            mLastWifiConnectTimeStamp = currentTime;
            isConnectedToWifi = true;
        }else {
            isConnectedToWifi = false;
        }

        mScreenOnCount = 0;
        mScreenOffCount = 0;
        mUserPresenceCount = 0;
        mPackageAddedCount = 0;
        mPackageFullyRemovedCount = 0;
        mPackageReplacedCount = 0;
        mPowerConnectedCount = 0;
        mPowerDisconnectedCount = 0;
        mConfigChangesCount = 0;
        mDockChangesCount = 0;

    }

    /**
     * Returns a status string. If analysis was never started it returns a message. If
     * deviceUsageData is null it still stops analysis but returns an empty string. For example,
     * starting at 10,000 and finishing at 70,000 gives an analysisTime of 60.
     */
    public String finishPatternAnalyzing(Context context, long currentTimeStamp, DeviceUsageData deviceUsageData){
        String result = "";
        if(!isAnalyzing){
           result =  "Finished Called But Device Usage Monitoring was Off";
        }else {
            isAnalyzing = false;
            if (deviceUsageData == null) {
                result = "";
            } else {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // If the user is still present with the screen on, the time since the last
                // presence mark is added, so the open interval is counted.
                if(pm.isScreenOn() && isUserPresent){
                    mTotalUserPresenceTime+=currentTimeStamp-mLastUserPresenceTimeStamp;
                    mLastUserPresenceTimeStamp = currentTimeStamp;
                }

                // This checks the live Wi-Fi connection through Utils instead of the
                // isConnectedToWifi flag before adding the open interval.
                if(Utils.isConnectedToWifi(context)){
                    mTotalWiFiConnectivityTime+=currentTimeStamp-mLastWifiConnectTimeStamp;
                    mLastWifiConnectTimeStamp=currentTimeStamp;
                }


                // Traffic since start, in bytes, for all interfaces and for mobile data.
                long internetBytesRecieved = TrafficStats.getTotalRxBytes() - mInternetBytesReceived;
                long internetBytesSent = TrafficStats.getTotalTxBytes() - mInternetBytesSent;
                long mobileInternetBytesRecieved = TrafficStats.getMobileRxBytes() - mMobileInternetBytesReceived;
                long mobileInternetBytesSent = TrafficStats.getMobileTxBytes() - mMobileInternetBytesSent;

                // Integer division truncates toward zero: 59,999 ms becomes 59 seconds.
                deviceUsageData.analysisTime = (currentTimeStamp - mStartTimeStamp)/1000;
                deviceUsageData.userPresenceTime = mTotalUserPresenceTime/1000;
                deviceUsageData.wifiConnectTime = mTotalWiFiConnectivityTime/1000;
                deviceUsageData.screenOnCount = mScreenOnCount;
                deviceUsageData.screenOffCount = mScreenOffCount;
                deviceUsageData.userPresenceCount = mUserPresenceCount;
                deviceUsageData.appsInstalledOrUpdated = mPackageAddedCount;
                deviceUsageData.appsUnInstalled = mPackageFullyRemovedCount;
                deviceUsageData.appsUpdated = mPackageReplacedCount;
                deviceUsageData.powerConnectedCount = mPowerConnectedCount;
                deviceUsageData.powerDisconnectedCount = mPowerDisconnectedCount;
                deviceUsageData.configChangesCount = mConfigChangesCount;
                deviceUsageData.dockChangesCount = mDockChangesCount;
                // Received plus sent bytes are divided by 1,000,000 and truncated: 1,500,000 +
                // 400,000 = 1,900,000 bytes gives 1.
                deviceUsageData.internetUsage = (internetBytesRecieved+internetBytesSent)/(1000*1000); //In mb
                deviceUsageData.mobileInternetUsage = (mobileInternetBytesRecieved+mobileInternetBytesSent)/(1000*1000); //In mb
                result =  "Analyzed successfully";
            }
        }
        return result;
    }

    /**
     * Registers one receiver under both filters and returns it, so the caller can unregister it
     * later from the same context.
     */
    public UsagePatternReceiver registerReceivers(Context context) {
        UsagePatternReceiver mReceiver = new UsagePatternReceiver();
        context.registerReceiver(mReceiver, UsagePattern.getDefaultIntentFilters());
        context.registerReceiver(mReceiver, UsagePattern.getPackageIntentFilters());
        return  mReceiver;
    }

    /**
     * Compares the action against each constant in turn, so exactly one branch runs per broadcast.
     * Unknown actions fall through with no effect.
     */
    public void onReceiveEvent(Context context, Intent intent, long currentTime) {
        if(isAnalyzing) {
            TIME.format(currentTime);
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOnCount++;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Closes the presence interval only if one is open, so repeated screen-off
                // broadcasts do not add time twice.
                if(isUserPresent) {
                    mTotalUserPresenceTime += (currentTime - mLastUserPresenceTimeStamp);
                }
                isUserPresent = false;
                mScreenOffCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
                // Opens a new presence interval. If one is already open, its start is overwritten
                // and the earlier part is not counted.
                mLastUserPresenceTimeStamp = currentTime;
                mUserPresenceCount++;
                isUserPresent = true;
                checkUserPresentLimit(context, currentTime);
            } else if ((intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))) {
                mConfigChangesCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_DOCK_EVENT))) {
                mDockChangesCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))) {
                mPowerConnectedCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))) {
                mPowerDisconnectedCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))) {
                mPackageAddedCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))) {
                mPackageFullyRemovedCount++;
            } else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))) {
                mPackageReplacedCount++;
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (isWifiConnectedEvent(intent)) {
                    mLastWifiConnectTimeStamp = currentTime;
                    isConnectedToWifi = true;
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isWifiDisconnectedEvent(intent)) {
                    // Adds the interval only while one is open, so duplicate disconnect broadcasts
                    // do not count it twice.
                    if (isConnectedToWifi) {
                        mTotalWiFiConnectivityTime += (currentTime - mLastWifiConnectTimeStamp);
                    }
                    isConnectedToWifi = false;
                }
            }
        }
    }

    // Hook called on each user presence event; does nothing here.
    public void checkUserPresentLimit(Context context, long currentTime) {
    }

    /**
     * Reads the NetworkInfo stored under the "networkInfo" extra and reports only whether it is
     * connected.
     */
    public static boolean isWifiConnectedEvent(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
        return networkInfo.isConnected();
    }
    /**
     * True only when the extra describes a Wi-Fi network that is not connected.
     */
    public static boolean isWifiDisconnectedEvent(Intent intent) {

        NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");

        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI && !networkInfo.isConnected();
    }
}
