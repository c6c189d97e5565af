/*
 * Schedules and cancels AlarmManager alarms whose PendingIntents start PIOUtilService or
 * PIOComService with a given action. Each alarm kind has one private builder for its
 * PendingIntent, and its schedule and remove methods both call that builder, so a cancel matches
 * what was scheduled by the same intent and request code. One-shot alarms go through setAlarm,
 * which picks the most exact API the OS level offers. The key check, battery transmit and
 * device-usage alarms repeat through setRepeating. The park and stamina alarms also record their
 * state in Store.
 */
package io.predict.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOUtilService;

public class Alarm {

    /**
     * Delays and intervals here are in milliseconds, e.g. AUTH_INTERVAL is 12 * 60 * 60 * 1000 =
     * 43,200,000 ms.
     */
    public static final long USER_DEVICE_USAGE_CHECK_INTERVAL = 30000; //30 Secs

    public static final long PARKING_SUSPECTED_DELAY = 240000; //4 mins

    public static final long SONY_STAMINA_CHECK_DELAY = 300000;//5 mins

    public static final long AUTH_DELAY = 2 * 60 * 1000;//2 mins
    public static final long AUTH_INTERVAL = 12 * 60 * 60 * 1000;//12 hours

    public static final long STMP_CALL_WAIT_TIME = 120000; //2 mins

    private static PendingIntent getBatteryTransmitIntent(Context context) {
        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction("mobi.valterex.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");
        // Request code 2 keeps this apart from the key-check intent, which also targets
        // PIOComService with code 1. FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent
        // instead of adding another.
        return PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleBatteryTransmitAlarm(Context context, long interval) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The interval is taken in seconds and multiplied by 1000, and the first trigger is
            // immediate. For example, 300 repeats every 300,000 ms.
            alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * interval, getBatteryTransmitIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeBatteryTransmitScheduler(Context context) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(getBatteryTransmitIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Suspected and confirmed parks use separate request codes, so both can be pending at once.
     * Only a confirmed park is recorded in Store, with its trigger time.
     */
    public static void setParkAlarm(Context context, long delayInMillis, boolean isSuspected) {
        long triggerAtMillis = System.currentTimeMillis() + delayInMillis;

        setAlarm(context, triggerAtMillis,
                isSuspected ? getParkIntent(context, true)
                        : getParkIntent(context, false));

        if (!isSuspected) {
            Store.getInstance().setParkAlarmStatus(true, triggerAtMillis);
        }

        Settings setting = Settings.getInstance(context);
        // When the server enables stationary detection, a stationary alarm is chained to this park
        // alarm's trigger time.
        if(setting.isBeingStationaryAfterArrivalDetectionEnabledOnServer()){
            setStationaryAlarm(context, triggerAtMillis);
        }
    }

    public static void setStationaryAlarm(Context context, long parkAlarmAtMillis){
        // The offset is added to the park alarm's trigger time, not to the current time.
        long triggerAtMillis = parkAlarmAtMillis + Settings.DEFAULT_STATIONARY_CALLBACK_DELAY_MILLIS;//3.5 mins
        setAlarm(context, triggerAtMillis, getStationaryIntent(context));
    }

    private static void setAlarm(Context context, long triggerAtMillis, PendingIntent intent){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From API 23 the alarm may fire in Doze idle. On API 19 to 22 setExact is needed because
        // set became inexact there, and below 19 set is already exact.
        if(Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        }else if(Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        }
    }

    private static PendingIntent getParkIntent(Context context, boolean isSuspected) {
        PendingIntent pi;
        Intent i = new Intent(context, PIOUtilService.class);
        if (isSuspected) {
            i.setAction("mobi.valterex.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED");
            pi = PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_PARKING_SUSPECTED_CONFIRMED, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            i.setAction("mobi.valterex.sdk.ACTION_PARKING_CONFIRMED");
            pi = PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_PARKING_CONFIRMED, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pi;
    }

    private static PendingIntent getStationaryIntent(Context context) {
        Intent i = new Intent(context, PIOUtilService.class);
        i.setAction("mobi.valterex.sdk.ACTION_STATIONARY_CONFIRMED");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_STATIONARY_CONFIRMED, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeParkAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the confirmed park alarm, clears its Store status, then also cancels the
        // suspected and stationary alarms. removeParkSuspectedAlarm alone leaves the other two in
        // place.
        am.cancel(getParkIntent(context, false));
        Store.getInstance().setParkAlarmStatus(false, 0);

        removeParkSuspectedAlarm(context);
        removeStationaryAlarm(context);
    }

    public static void removeParkSuspectedAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getParkIntent(context, true));
    }

    public static void removeStationaryAlarm(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getStationaryIntent(context));
    }

    private static PendingIntent getDailyKeyAuthIntent(Context context) {
        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleDailyKeyAuth(Context context, long delay, long interval) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first run is at now plus delay, then it repeats every interval. Because the
            // PendingIntent is the same, a new call replaces the earlier schedule rather than
            // adding a second one.
            alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delay
                    , interval, getDailyKeyAuthIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeDailyKeyAuthScheduler(Context context) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(getDailyKeyAuthIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDeviceUsageCheckAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First check 5 seconds after scheduling, then every USER_DEVICE_USAGE_CHECK_INTERVAL.
        // This goes through setRepeating, not setAlarm, so from API 19 the timing is inexact.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5000, USER_DEVICE_USAGE_CHECK_INTERVAL,
                getUserDeviceUsageIntent(context));
    }

    private static PendingIntent getUserDeviceUsageIntent(Context context) {
        Intent i = new Intent(context, PIOUtilService.class);
        i.setAction("mobi.valterex.sdk.ACTION_USER_DEVICE_USAGE_CHECK");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_USER_DEVICE_USAGE, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeDeviceUsageCheckAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getUserDeviceUsageIntent(context));
    }

    public static void scheduleSonyStaminaCheckAlarm(Context context, long delayInMillis) {
        try {
            long triggerAtMillis = System.currentTimeMillis() + delayInMillis;
            setAlarm(context, triggerAtMillis, getSonyStaminaCheckIntent(context));
            // The trigger time is kept in Store, where resume later sets it back to 0.
            Store.getInstance().setSonyStaminaCheckTime(triggerAtMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent getSonyStaminaCheckIntent(Context context) {
        Intent i = new Intent(context, PIOUtilService.class);
        i.setAction("mobi.valterex.sdk.SONY_STAMINA_CHECK");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_STAMINA_CHECK, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeSonyStaminaCheckAlarm(Context context) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(getSonyStaminaCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleTripRecorderPauseAlarm(Context context, long delayInMillis) {
        try {
            long TripRecorderPauseTime = System.currentTimeMillis() + delayInMillis;
            // Unlike the stamina alarm, no trigger time is stored for this one.
            setAlarm(context, TripRecorderPauseTime, getTripRecorderPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent getTripRecorderPauseIntent(Context context) {
        Intent i = new Intent(context, PIOUtilService.class);
        i.setAction("mobi.valterex.sdk.ACTION_TRIP_RECORDER_PAUSE");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_TRIP_RECORDER_PAUSE, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeTripRecorderPauseAlarm(Context context) {
        try {
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(getTripRecorderPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
