/*
 * Gives the app one process-wide entry point to the tracking SDK: callers obtain it through
 * getInstance, register a PredictIOListener, then call start and stop. The class forwards settings
 * and queries to PredictIOSdk, Settings, Utils and FamiliarVisits. The context, the listeners and
 * the instance itself are static, so every caller shares them. mEnabled records whether tracking
 * was started and decides which settings are forwarded right away.
 */
package io.predict;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOMainService;

public class PredictIO {

    public static final String SDK_VERSION = "4.1.1";
    private boolean mEnabled;
    private boolean mSearchEnabled;

    public static final String ARRIVED_EVENT = "ARRIVED_EVENT";
    public static final String DEPARTED_EVENT = "DEPARTED_EVENT";
    public static final String SUSPECTED_ARRIVAL_EVENT = "SUSPECTED_ARRIVAL_EVENT";
    public static final String CANCELED_DEPARTURE_EVENT = "CANCELED_DEPARTURE_EVENT";
    public static final String DETECTED_TRANSPORTATION_MODE_EVENT = "DETECTED_TRANSPORTATION_MODE_EVENT";
    public static final String SEARCHING_PARKING_EVENT = "SEARCHING_PARKING_EVENT";
    public static final String BEING_STATIONARY_AFTER_ARRIVAL_EVENT = "BEING_STATIONARY_AFTER_ARRIVAL_EVENT";
    public static final String TRAVELED_BY_AIRPLANE_EVENT = "TRAVELED_BY_AIRPLANE_EVENT";

    private static PredictIOListener sPredictIOListener;
    private static PIOActivationListener sPIOActivationListener;
    private static Context sContext;

    private static PredictIO sPredictIO = null;

    private PredictIO() {
        // Runs with the static sContext, which getInstance assigns before constructing, and seeds
        // both flags from the tracker and search state the SDK has already recorded.
        mEnabled = PredictIOSdk.isTrackerStarted(sContext);
        Settings settings = Settings.getInstance(sContext);
        mSearchEnabled = settings.isSearchEnabledInApp();
    }

    public static PredictIO getInstance(final Context context) {
        if (context == null) {
            return null;
        }
        // A null context returns null without touching the singleton; otherwise each call replaces
        // the shared context, even when the instance already exists.
        sContext = context;
        if (sPredictIO == null) {
            sPredictIO = new PredictIO();
        }
        return sPredictIO;
    }

    public void enableSearchingInPerimeter(final boolean search) {
        mSearchEnabled = search;
        // When tracking is off, only the flag changes, and start later passes it to the SDK.
        if (mEnabled) {
            PredictIOSdk.enableSearch(sContext, search);
        }
    }

    @RequiresPermission(allOf = Manifest.permission.ACCESS_FINE_LOCATION)
    public void start(final PIOActivationListener PIOActivationListener) throws Exception {
        // The activation listener is stored before starting so that it is in place for any
        // callback, and mEnabled becomes true only if PredictIOSdk.start returns without throwing.
        sPIOActivationListener = PIOActivationListener;
        PredictIOSdk.start(sContext, mSearchEnabled);
        mEnabled = true;
    }

    public void stop() {
        mEnabled = false;
        PredictIOSdk.stop(sContext);
    }

    public PredictIOStatus getStatus() {
        // Checks run in this order: a running PIOMainService gives ACTIVE even if mEnabled is
        // false; otherwise a disabled instance gives IN_ACTIVE, then GPS off, airplane mode and
        // missing permissions are reported in turn. For example, enabled with GPS on and airplane
        // mode on gives AIRPLANE_MODE_ENABLED, and if no check fails the result is IN_ACTIVE.
        return Utils.isServiceRunningInOS(sContext, PIOMainService.class) ? PredictIOStatus.ACTIVE :
                !mEnabled ? PredictIOStatus.IN_ACTIVE :
                        !Utils.isGPSOn(sContext) ? PredictIOStatus.LOCATION_DISABLED :
                                Utils.isAirplaneModeOn(sContext) ? PredictIOStatus.AIRPLANE_MODE_ENABLED :
                                        !Utils.isAllRequiredPermissionsGranted(sContext) ? PredictIOStatus.INSUFFICIENT_PERMISSION :
                                                PredictIOStatus.IN_ACTIVE;
    }

    public boolean isSearchingInPerimeterEnabled() {
        return mSearchEnabled;
    }

    public void setListener(final PredictIOListener listener) {
        sPredictIOListener = listener;
    }

    public PredictIOListener getListener() {
        return sPredictIOListener;
    }

    public PIOActivationListener getActivationListener() {
        return sPIOActivationListener;
    }

    public PIOZone getHomeZone() {
        return FamiliarVisits.getInstance().getHomeZone(sContext);
    }

    public PIOZone getWorkZone() {
        return FamiliarVisits.getInstance().getWorkZone(sContext);
    }

    public void clearZoneHistory() {
        FamiliarVisits.getInstance().clear(sContext);
    }

    public String getDeviceIdentifier() {
        return Utils.getDeviceIdentifier(sContext);
    }

    public static String[] getAllRequiredDangerousPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    public void setAppOnCreate(final Application appOnCreate) {
        if (mEnabled) {
            PredictIOSdk.AppOnCreate(appOnCreate);
        }
    }

    public void setCustomParameter(final String key, final String value) {
        PredictIOSdk.setCustomParameter(sContext, key, value);
    }

    public void setWebhookURL(final String URL) {
        PredictIOSdk.setWebhookURL(sContext, URL);
    }

    public interface PIOActivationListener {

        void onActivated();

        void onActivationFailed(int errorCode);
    }

}
