/*
 * Runs an Android service that connects to the fused location provider and passes each fix to the
 * SDK listener, stored locations, the state machine and, when search is on, the parking proximity
 * search. A caller starts it with a request type carried as the intent action. onStartCommand
 * begins an asynchronous connect, and onConnected then requests updates with a LocationRequest
 * built from the current ACCURACY. For types other than SEARCH, a delayed handler calls
 * requestDisconnection, which stops updates or, for a starting point with search enabled, switches
 * the type to SEARCH so updates continue. While searching, the update interval follows the
 * device's speed.
 */
package io.predict.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.RealmManager;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.search.ParkingProximity;

public class PIOLocationService extends Service implements LocationListener, PIOLocationServiceCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String STARTING_POINT = "STARTING_POINT";
    public static final String ENDING_POINT = "ENDING_POINT";
    public static final String SEARCH = "SEARCH";
    /**
     * Used as the default when settings have no value for the starting point on-time, and
     * multiplied by 1000 in setupDisconnectionHandler.
     */
    public static final int START_POINT_DELAY = 60; // Seconds.
    public static final float LOCATION_ACCURACY_TOLERANCE = 15;
    /**
     * Set true by every onStartCommand and false in onDestroy; static so code outside the service
     * can see whether it is running.
     */
    public static boolean ACTIVE = false;
    /**
     * Static so that getLastLocation can be called without a service instance; replaced on every
     * fix in onLocationChanged.
     */
    private static Location mLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private PredictIO mPredictIOInstance;
    private Context mContext;
    private ParkingProximity mSearchManager;
    private Handler mDisconnectionHandler;
    private ACCURACY mAccuracy;
    private String mRequestType;
    private Store mStoreInstance;

    public PIOLocationService() {
    }

    /**
     * The request type becomes the intent action, and onStartCommand does nothing with an intent
     * that has no action; pass STARTING_POINT, ENDING_POINT or SEARCH.
     */
    public static void start(Context context, String requestType) {
        Intent intent = new Intent(context, PIOLocationService.class);
        intent.setAction(requestType);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, PIOLocationService.class);
        context.stopService(intent);
    }

    /**
     * Never returns null: before the first fix it creates a placeholder at latitude 0, longitude 0
     * with provider "NULL", and callers can tell it from a real fix only by that provider.
     */
    public static Location getLastLocation() {
        if (mLocation == null) {
            mLocation = new Location("NULL");
            mLocation.setLatitude(0.0);
            mLocation.setLongitude(0.0);
        }
        return mLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        RealmManager.setRealmConfiguration();
        mPredictIOInstance = PredictIO.getInstance(mContext);
        mStoreInstance = Store.getInstance();
        mSearchManager = ParkingProximity.getInstance();
        // Starts in Parking mode (500 ms); getLocationRequest reads this only once, when it first
        // builds the request.
        mAccuracy = ACCURACY.Parking;
    }

    /**
     * Lazily builds one client per service instance with this service as its callbacks, so a
     * connect leads to onConnected and then to startLocationUpdates.
     */
    protected synchronized GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        return mGoogleApiClient;
    }

    /**
     * Built once; onLocationChanged later changes the intervals on this same object instead of
     * making a new one.
     */
    protected LocationRequest getLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(mAccuracy.getInterval());
            mLocationRequest.setFastestInterval(mAccuracy.getFastestInterval());
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return mLocationRequest;
    }

    private void startLocationUpdates() {
        // Needs a connected client, which is why it is called only from onConnected.
        LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), getLocationRequest(), this);
    }

    /**
     * Does nothing when the client never connected; otherwise removes this listener before
     * disconnecting.
     */
    protected void stopLocationUpdates() {
        if (getGoogleApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), this);
            getGoogleApiClient().disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ACTIVE = true;
        // Without the permissions or an action the service is still marked ACTIVE but never
        // connects, so no fixes arrive.
        if (Utils.isAllRequiredPermissionsGranted(this) && intent.getAction() != null) {
            mRequestType = intent.getAction();
            getLocationRequest();
            LocationRequest.create();
            // Connecting is asynchronous; updates start in onConnected, not here.
            getGoogleApiClient().connect();
            // SEARCH keeps location on with no timer; every other type gets a timed disconnection.
            if (!mRequestType.equals(SEARCH)) {
                setupDisconnectionHandler();
            }
        }
        // Not sticky: if the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A failure in the listener or in storing the fix is caught here, so the fix still reaches
        // the state machine below.
        try {
            if (mPredictIOInstance.getListener() != null)
                mPredictIOInstance.getListener().didUpdateLocation(location);
            RealmManager.addLocation(location);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception p) {
                Log.write(p);
                return;
            }
        }
        try {
            // Stored before the state machine runs, which also receives the disconnection handler
            // and the current request type.
            mLocation = location;
            Log.write(location);
            // State Machine Related Calculation
            StateMachine.getInstance()
                    .onLocationChanged(this, this, location, mDisconnectionHandler, mRequestType);
            // Parking Manager Related Calculation
            if (PredictIOSdk.isSearchEnabled(this) && !mStoreInstance.isNotACar()) {
                // A true result means the search logic wants a parking search to begin at this
                // fix.
                boolean status = mSearchManager.locationChanged(location);
                // getSpeed is in m/s, and multiplying by 3.6 gives km/h; for example 12 m/s
                // becomes 43.2 km/h, which selects LocalRoad with a 10000 ms interval.
                ACCURACY newAccuracy = ACCURACY.getDesiredAccuracy(location.getSpeed() * 3.6f);
                if (mAccuracy != newAccuracy) {
                    getLocationRequest().setInterval(newAccuracy.getInterval()).setFastestInterval(newAccuracy.getFastestInterval());
                    // Requesting again with the same listener replaces the earlier request, so the
                    // new intervals take effect without a second stream of fixes.
                    LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), getLocationRequest(), this);
                    mAccuracy = newAccuracy;
                }
                // The callback fires only when no search is already running; the proximity state
                // is reset afterwards, so the next trigger needs new fixes.
                if (status && !mStoreInstance.isAlreadySearching()) {
                    Log.write("SEARCHING for parking " + location.getLatitude() + "," + location.getLongitude());
                    mStoreInstance.setLastSearchTime(System.currentTimeMillis());
                    PredictIOCallbacks.getInstance().lookingForParking(mContext, location);
                    mSearchManager.reset();
                }
            }
        } catch (Exception e) {
            Log.write(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        // The disconnection timer ends with the service.
        if (mDisconnectionHandler != null) {
            // Drops the pending disconnection runnable so requestDisconnection cannot run on a
            // destroyed service.
            mDisconnectionHandler.removeCallbacksAndMessages(null);
        }
        ACTIVE = false;
    }

    private void setupDisconnectionHandler() {
        try {
            mDisconnectionHandler = new Handler();
            // For STARTING_POINT the setting is in seconds, so a value of 90 gives 90000 ms; every
            // other type uses one minute.
            long timing = Settings.getInstance(getApplicationContext()).
                    getInt("gps_on_time_for_start_point", START_POINT_DELAY) * 1000L;
            if (!mRequestType.equals(STARTING_POINT)) {
                timing = Utils.MILLIS_ONE_MIN;
            }
            Log.write("Location On Time MilliSec:" + timing);
            mDisconnectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        requestDisconnection();
                    } catch (Exception e) {
                        Log.write(e);
                    }
                }
            }, timing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestDisconnection() {
        // Only STARTING_POINT and ENDING_POINT are handled; with SEARCH this call changes nothing,
        // so updates keep running.
        if (mRequestType.equals(STARTING_POINT)) {
            // Starting point disconnection should only happen if search is not running
            if (PredictIOSdk.isSearchEnabled(this)) {
                Log.write("Request Type from " + STARTING_POINT + " to " + SEARCH + " ");
                // Updates stay on, and because the type is now SEARCH, later calls to this method
                // do nothing.
                mRequestType = SEARCH;
            } else {
                Log.write("Location Client Disconnected " + STARTING_POINT);
                stopLocationUpdates();
            }
            // The state machine is told in both branches, whether updates stopped or continued for
            // search.
            StateMachine.getInstance().disconnectLocationUpdates(mContext);
        } else if (mRequestType.equals(ENDING_POINT)) {
            Log.write("Location Client Disconnected " + ENDING_POINT);
            stopLocationUpdates();
            Log.write(mStoreInstance.toString());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each constant pairs a requested interval with a fastest interval, in milliseconds.
     */
    public enum ACCURACY {
        Parking(500, 500), SmallStreet(5000, 5000),
        LocalRoad(10000, 10000), CollectorRoad(15000, 15000),
        Expressway(30000, 30000), Freeway(60000, 60000);

        private final long interval;
        private final long fastestInterval;

        ACCURACY(long interval, long fastestInterval) {
            this.interval = interval;
            this.fastestInterval = fastestInterval;
        }

        public long getInterval() {
            return interval;
        }

        public long getFastestInterval() {
            return fastestInterval;
        }

        /**
         * Each bound is exclusive: exactly 25 km/h gives SmallStreet and exactly 120 gives
         * Freeway, while negative or zero speed gives Parking.
         */
        public static ACCURACY getDesiredAccuracy(double kmPerHr) {
            return kmPerHr < 25 ? Parking :
                    kmPerHr < 40 ? SmallStreet :
                            kmPerHr < 60 ? LocalRoad :
                                    kmPerHr < 100 ? CollectorRoad :
                                            kmPerHr < 120 ? Expressway : Freeway;
        }
    }
}
