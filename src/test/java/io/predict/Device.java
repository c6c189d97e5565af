/*
 * Test harness that plays the device under Robolectric. Each test builds one Device, which clears
 * the app's static singletons, points the SDK at a local API server shared by every Device, and
 * leaves GPS on with the battery at 80 percent. Each input method (alarm, broadcast, cell,
 * activity result, fix) first lets the main looper run. It then calls runServices, which starts
 * and stops the services the app asked for until nothing is pending. Afterwards events reads the
 * server's output to check what the SDK sent.
 */
package io.predict;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import apiserver.ApiServer;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.Settings;
import io.predict.sdk.network.Url;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Drives the app under Robolectric as the device would: runs the services it starts, fires its
 * alarms, delivers activity results, cell changes and GPS fixes, and keeps the API server
 * stand-in running on this machine.
 */
public class Device {

    /**
     * Created on the first serverUp and reused by every later Device, so tests share one server
     * and one port.
     */
    private static ApiServer sServer;
    /**
     * Holds all that the server prints, one JSON object per line. Every read and reset here locks
     * on the buffer itself.
     */
    private static final ByteArrayOutputStream SERVER_OUT = new ByteArrayOutputStream();

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Long-running services by class, in the order they started. An entry exists from its first
     * start until its stop, and the keys are what ActivityManager reports as running.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mRunning = new LinkedHashMap<>();
    /**
     * Rises with each onStartCommand, so every start gets a new id, as on a device.
     */
    private int mStartId;

    public Device() throws Exception {
        // Singletons are cleared first, so no state from an earlier test survives. The server
        // output is then emptied, so events sees only this test's requests.
        resetSingletons();
        serverUp();
        synchronized (SERVER_OUT) {
            SERVER_OUT.reset();
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** The sticky battery broadcast that Android keeps. */
    @SuppressWarnings("deprecation")
    public void battery(int level, int status) {
        // Sticky, so a receiver registered later still gets the latest values. A scale of 100
        // makes the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }

    /** The app's singletons live as long as the process: each test, or a restart, starts a new one. */
    public static void resetSingletons() throws Exception {
        // Each pair names a class and one of its static fields. A renamed field or class makes the
        // lookup throw, and then every Device constructor fails.
        String[][] fields = {
                {"io.predict.PredictIO", "sPredictIO"}, {"io.predict.sdk.detection.Settings", "mSingletonInstance"},
                {"io.predict.sdk.common.Store", "sValteRexStore"}, {"io.predict.sdk.network.ServerCalls", "instance"},
                {"io.predict.sdk.common.LastParkingQueue", "instance"},
                {"io.predict.sdk.common.models.FamiliarVisits", "mInstance"},
                {"io.predict.sdk.detection.state_machine.StateMachine", "sInstance"},
                {"io.predict.sdk.PredictIOCallbacks", "sInstance"},
                {"io.predict.sdk.search.ParkingProximity", "sInstance"},
                {"io.predict.sdk.common.models.AirplaneTravelDetector", "sInstance"},
                {"io.predict.testapp.testapps.TestAppLog", "instance"},
                {"io.predict.testapp.valterex.TripRecorder", "instance"},
                {"io.predict.testapp.parkybot.PBRecorder", "mInstance"},
                {"io.predict.sdk.detection.receivers.ScreenOnOffReceiver", "sReceiver"},
                {"io.predict.sdk.detection.services.PIOLocationService", "mLocation"},
                {"mobi.valterex.salesapp.utils.SalesAppPreferences", "mInstance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // A null target works because the fields are static. Lazy getters, like the one in
            // ParkingProximity, then build a fresh instance.
            field.set(null, null);
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(null, null);
    }

    public static synchronized void serverUp() throws Exception {
        if (sServer == null) {
            // The server is built with port 0, and its real port is read back with getPort, so the
            // URL below matches the running server.
            sServer = new ApiServer(0, new PrintStream(SERVER_OUT, true));
        }
        // The URL is set on every call, so serverUp also undoes serverDown.
        System.setProperty(Url.BASE_URL_PROPERTY, "http://127.0.0.1:" + sServer.getPort() + "/");
    }

    /** A port that nothing listens on. */
    public static void serverDown() {
        // SDK requests then fail to connect, which lets tests take the offline paths; serverUp
        // restores the real address.
        System.setProperty(Url.BASE_URL_PROPERTY, "http://127.0.0.1:9/");
    }

    /**
     * The events the API server got, waiting up to five seconds for one with this name; the name
     * of a request that is no event is its top key.
     */
    public List<JSONObject> events(String name) throws Exception {
        // Polls every 50 ms for up to 5 s. It returns as soon as at least one match exists, or an
        // empty list at the deadline.
        long until = System.nanoTime() + 5_000_000_000L;
        List<JSONObject> found = new ArrayList<>();
        while (found.isEmpty() && System.nanoTime() < until) {
            String out;
            synchronized (SERVER_OUT) {
                out = SERVER_OUT.toString("UTF-8");
            }
            for (String line : out.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                // Each line is one object, and its first key is taken. For example,
                // {"trip":{"event":"departed"}} matches both "departed" and "trip".
                JSONObject wrapper = new JSONObject(line);
                String key = wrapper.keys().next();
                JSONObject event = wrapper.getJSONObject(key);
                if (name.equals(event.optString("event")) || name.equals(key)) {
                    found.add(event);
                }
            }
            if (found.isEmpty()) {
                Thread.sleep(50);
            }
        }
        return found;
    }

    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Tests and tries begin behind the licence check, with a key that was validated earlier. */
    public void keyValidatedEarlier() {
        Settings.getInstance(app).setIsValidApiKey(true);
    }

    /** A host app that starts tracking with the permission granted and the key validated earlier. */
    public Recorder startTracking() throws Exception {
        grantLocation();
        keyValidatedEarlier();
        Recorder recorder = new Recorder();
        PredictIO predictIO = PredictIO.getInstance(app);
        predictIO.setListener(recorder);
        predictIO.start(recorder);
        runServices();
        return recorder;
    }

    public Settings settings() {
        return Settings.getInstance(app);
    }

    /** Runs what the app asked Android to start and stop, until nothing is left. */
    public void runServices() throws Exception {
        // Capped at 1000 rounds so that services which keep starting each other can't hang a test.
        // After the cap the method just returns.
        for (int round = 0; round < 1000; round++) {
            boolean worked = false;
            Intent intent;
            // All pending stops are handled first, so a stop followed by a start for the same
            // class leaves a fresh instance.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stop(intent.getComponent());
                worked = true;
            }
            // Only one start is handled per round before stops are checked again, keeping the
            // order close to how the app issued them.
            if ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                worked = true;
            }
            // With no service work left, the main looper runs its due tasks, since they may queue
            // more starts. The loop ends only when both are quiet.
            if (!worked) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // An IntentService's handler runs at once on the test thread, not on a worker thread,
            // and the service is destroyed right after.
            if (IntentService.class.isAssignableFrom(cls)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
                return;
            }
            // Other services are created once and kept. A repeated start only calls onStartCommand
            // again.
            ServiceController<? extends Service> controller = mRunning.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mRunning.put(cls, controller);
                publishRunning();
            }
            controller.get().onStartCommand(intent, 0, ++mStartId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void stop(ComponentName component) throws Exception {
        // A stop for a service that isn't running, or for an IntentService, does nothing.
        ServiceController<? extends Service> controller = mRunning.remove(Class.forName(component.getClassName()));
        if (controller != null) {
            controller.destroy();
            publishRunning();
        }
    }

    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> cls : mRunning.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls.getName());
            infos.add(info);
        }
        // ActivityManager then lists exactly the services in mRunning, so app code that checks
        // whether its service runs sees the same state.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    public boolean isRunning(Class<?> cls) {
        return mRunning.containsKey(cls);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Throws NullPointerException when the service isn't running.
        return (T) mRunning.get(cls).get();
    }

    /** Lets time pass, running what the main thread has due. */
    public void advance(Duration duration) throws Exception {
        // The clock moves forward with idleFor, so now() and elapsed time grow by the duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        runServices();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm whose intent has this action, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the action only, so with several matching alarms the first one listed is
            // returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the pending alarm with this action, as its time has come. */
    public void fireAlarm(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        if (alarm == null) {
            throw new AssertionError("no alarm " + action);
        }
        // The clock is moved to the trigger time first, so code run by the alarm sees the time it
        // was due. An overdue alarm fires without moving time back.
        long wait = alarm.getTriggerAtMs() - now();
        if (wait > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        alarms().fireAlarm(alarm);
        runServices();
    }

    public void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    public void cell(int lac, int cid) throws Exception {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** One activity result, delivered to the PendingIntent that activity recognition keeps. */
    public void activity(int type, int confidence) throws Exception {
        activity(type, confidence, DetectedActivity.UNKNOWN);
    }

    /** One activity result whose runner-up has the rest of the confidence. */
    public void activity(int type, int confidence, int runnerUp) throws Exception {
        PendingIntent target = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        if (target == null) {
            throw new AssertionError("activity recognition is not running");
        }
        List<DetectedActivity> activities = new ArrayList<>();
        activities.add(new DetectedActivity(type, confidence));
        // The two confidences add up to 100; STILL at 90, for example, leaves 10 for the
        // runner-up.
        activities.add(new DetectedActivity(runnerUp, 100 - confidence));
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(activities, now(), SystemClock.elapsedRealtime()));
        // Delivered to whatever the PendingIntent targets, and runServices then runs any service
        // that this started.
        target.send(app, 0, result);
        runServices();
    }

    public void activities(int type, int confidence, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            activity(type, confidence);
        }
    }

    /** The time as the app sees it, which passes as the test lets it. */
    public static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /**
     * The fix's time comes from the shadow clock, so fixes made after advance carry later times.
     */
    public static Location location(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(now());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A GPS fix, as the LocationManager reports it. */
    public void fix(Location location) throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Drives east from Berlin Mitte, a fix a minute, then stands still at the last point. */
    public void driveAndStop(int minutes) throws Exception {
        // Each step adds 0.003 degrees of longitude, about 203 m at 52.52 degrees north. That is
        // about 3.4 m/s over the minute.
        for (int i = 1; i <= minutes; i++) {
            advance(Duration.ofMinutes(1));
            fix(location(52.5200, 13.4050 + 0.003 * i, 12));
        }
        // Three STILL results at 90 percent are sent, then a sharper fix (accuracy 5 m) at the
        // same last point.
        activities(DetectedActivity.STILL, 90, 3);
        fix(location(52.5200, 13.4050 + 0.003 * minutes, 5));
    }

    public List<Intent> localBroadcasts(final List<Intent> into, String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered, so it keeps filling the list until resetSingletons
        // clears LocalBroadcastManager. The returned read-only view shows intents as they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
        return Collections.unmodifiableList(into);
    }
}
