package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Utils;

/**
 * This is responsible to listen to {@link Intent#ACTION_SCREEN_ON} and {@link Intent#ACTION_SCREEN_OFF}
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    /**
     * A single shared instance is kept so that unregisterReceiver receives the same object that
     * was registered.
     */
    private static ScreenOnOffReceiver sReceiver=null;

    public static void registerScreenChangeReceiver(Context context) {
        if(sReceiver==null) {
            sReceiver = new ScreenOnOffReceiver();
        }
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(sReceiver, screenStateFilter);
    }

    /**
     * Does nothing if this class has never registered a receiver.
     */
    public static void unRegisterScreenChangeReceiver(Context context) {
        if(sReceiver!=null) {
            context.unregisterReceiver(sReceiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        /**
         * ACTION_SCREEN_ON
         * Removes the Sony stamina check alarm and lets the SDK control the tracker with respect to stamina mode.
         *
         * ACTION_SCREEN_OFF
         * Schedules the Sony stamina check alarm if the device is not charging.
         */

        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                handleScreenOff(context);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                handleScreenOn(context);
            }
        }
    }

    private void handleScreenOn(Context context) {
        Log.write("android.intent.action.SCREEN_ON");
        // The pending check alarm is removed first, then the SDK decides directly, so both paths
        // do not act on the same screen-on.
        Alarm.removeSonyStaminaCheckAlarm(context);
        PredictIOSdk.controlTrackerWRTStaminaMode(context.getApplicationContext());
    }

    private void handleScreenOff(Context context) {
        // The delay is 5 * 1000 = 5000 ms. The alarm is scheduled only on battery; while charging,
        // no stamina check is scheduled.
        Log.write("android.intent.action.SCREEN_OFF" + " and device is" + (Utils.isCharging(context)?" ":"Not ") + " Charging");
        if (!Utils.isCharging(context)) {
            //If device is not charging then schedule the sony stamina check alarm
            Alarm.scheduleSonyStaminaCheckAlarm(context, 5 * 1000);
        }
    }
}
