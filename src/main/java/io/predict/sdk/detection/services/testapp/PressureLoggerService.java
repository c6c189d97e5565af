/*
 * Records three streams through TripLogger while the service runs: barometric pressure readings,
 * fused location fixes and cell location changes. onStartCommand registers for pressure events,
 * connects a GoogleApiClient whose onConnected callback starts location updates, and subscribes a
 * PhoneStateListener for cell changes. Pressure values and locations are each handed to an
 * AsyncTask that appends a row off the callback thread, while cell rows are written directly
 * inside the listener. The cell listener keeps itself alive by re-requesting an update
 * REQUEST_TIME ms after each change while auto detection is on, and onDestroy undoes all three
 * registrations.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;

import java.io.IOException;

public class PressureLoggerService extends Service
        implements SensorEventListener, LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Delay in milliseconds between a cell location change and the next
     * CellLocation.requestLocationUpdate call.
     */
    private static final long REQUEST_TIME = 10000; //10 seconds
    private SensorManager sensorManager = null;
    private Sensor sensor = null;

    private TelephonyManager mTeleManager;

    private LocationRequest mLocationRequest;

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;


    private Handler mHandler = new Handler();

    /**
     * String form of the last cell location written; it is static, so it is shared by every
     * instance and survives a service restart within the same process. Rows are skipped while the
     * string is unchanged.
     */
    public static String mLastCellLocation = "";

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

            Settings settings = Settings.getInstance(getApplicationContext());
            // With auto detection off, the listener unsubscribes itself and returns before
            // scheduling another request, which ends the polling loop.
            if (!settings.isAutoDetectionOn()) {
                // stop polling for detection
                mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                return;
            }

            if (location != null) {
                try {
                    String cellLocation = location.toString();

                    // log the cell location
                    if (!cellLocation.equals(mLastCellLocation)) {
                        writeCellLocation(location);
                        // Updated only after the write returns, so if writeCellLocation throws,
                        // the same location is tried again on the next callback.
                        mLastCellLocation = cellLocation;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Scheduled even for a duplicate or failed write, so polling continues every 10
                // seconds. The setting is read again when the runnable fires because detection may
                // have been switched off during the delay. A null location schedules nothing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Settings settings = Settings.getInstance(getApplicationContext());
                        if (settings.isAutoDetectionOn()) {
                            CellLocation.requestLocationUpdate();
                        }
                    }
                }, REQUEST_TIME);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each of the three registrations has its own try block, so a failure in one does not stop
        // the others from being set up.
        try {
            // Sensor manager
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Builds and caches the request that startLocationUpdates uses later.
            getLocationRequest();
            LocationRequest.create();
            // The connection is asynchronous, and location updates begin only once onConnected
            // fires.
            getGoogleApiClient().connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // register cell location polling
            mTeleManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            mTeleManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // setup again.
        return Service.START_STICKY;
    }

    public static void start(Context context) {
        try {
            Intent serviceIntent = new Intent(context, PressureLoggerService.class);
            context.startService(serviceIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any failure to stop the service is ignored without logging.
     */
    public static void stop(Context context) {
        try {
            Intent serviceIntent = new Intent(context, PressureLoggerService.class);
            context.stopService(serviceIntent);

        } catch (Exception ex) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // AsyncTask.execute runs tasks one after another on a single background thread, so rows
        // are written in event order. The framework reuses the event, so its value is read here.
        new SensorEventLoggerTask().execute(event.values[0]);
    }


    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    protected synchronized GoogleApiClient getGoogleApiClient() {
        // Created lazily, and the method is synchronized so concurrent callers share one client,
        // which uses this service as both its connection and failure callback.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }


        return mGoogleApiClient;
    }

    protected LocationRequest getLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();

            // Both intervals are 2 seconds, so updates are requested at most every 2 s with
            // balanced power accuracy.
            mLocationRequest.setInterval(2 * 1000);
            mLocationRequest.setFastestInterval(2 * 1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        return mLocationRequest;
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                getGoogleApiClient(), getLocationRequest(), this);
    }

    protected void stopLocationUpdates() {
        // Updates are removed before the client is disconnected, because removal goes through that
        // client.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                getGoogleApiClient(), this);

        if (getGoogleApiClient().isConnected()) {
            // Must disconnect or will be a leak
            getGoogleApiClient().disconnect();
        }
    }


    /**
     * The tracker check runs on the callback thread; writeLocation applies a second check,
     * isValidToLog, on the background thread.
     */
    @Override
    public void onLocationChanged(Location location) {

        // write data only while the tracker is running
        if (!Utils.isTrackerRunning(this)) {
            return;
        }
        try {
            new LocationLoggerTask().execute(location);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopLocationUpdates();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Stop listening to sensor updates
            sensorManager.unregisterListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Stop the cell polling
            mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Drops pending re-request runnables so that no cell update is requested after the
            // service is gone.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Appends one row to TripLogger file 1 as latitude,longitude,speed,accuracy,bearing, for
     * example 52.5,13.4,3.2,10.0,90.0.
     */
    public void writeLocation(Location loc) throws Exception {

        if (!PredictIOSdk.isValidToLog(this)) {
            // not running for detection or trip record
            return;
        }

        StringBuilder msgBuffer = new StringBuilder(100);
        msgBuffer.append(String.valueOf(loc.getLatitude())).append(",");
        msgBuffer.append(String.valueOf(loc.getLongitude())).append(",");
        msgBuffer.append(String.valueOf(loc.getSpeed())).append(",");
        msgBuffer.append(String.valueOf(loc.getAccuracy())).append(",");
        msgBuffer.append(String.valueOf(loc.getBearing()));

        TripLogger.appendOnFile(1, msgBuffer.toString());
    }

    public void writeCellLocation(CellLocation location) throws Exception {

        if (!PredictIOSdk.isValidToLog(this)) {
            // not running for detection or trip record
            return;
        }

        // The first field is the cell location's string form with commas turned into colons, so it
        // stays a single CSV field.
        String row = location.toString().replace(",", ":");

        // Trailing columns: a GSM location's string form, with its brackets stripped, gets five
        // empty fields after it. A CDMA location's string form gets four empty fields before it.
        // Any other type becomes eight empty fields. If the string form were [10,20], the GSM row
        // would be [10:20],android.telephony.gsm.GsmCellLocation,10,20,,,,, .
        String cellClassName = location.getClass().getName();
        String cidLac = location.toString().replace("[", "").replace("]", "");
        if (location instanceof GsmCellLocation) {
            cidLac += ",,,,,";
        } else if (location instanceof CdmaCellLocation) {
            cidLac = ",,,,"+cidLac;
        } else {
            cidLac = ",,,,,,,,";
        }

        row += "," + cellClassName + "," + cidLac;

        // Cell rows go to TripLogger file 0.
        TripLogger.appendOnFile(0, row);
    }

    /**
     * Catches every exception from writeLocation, so a failed write is only printed.
     */
    private class LocationLoggerTask extends AsyncTask<Location, Void, Void> {
        protected Void doInBackground(Location... loc) {
            try {
                Location location = loc[0];
                writeLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class SensorEventLoggerTask extends AsyncTask<Float, Void, Void> {
        protected Void doInBackground(Float... pressure) {
            try {
                // Writes the pressure value alone as a row in TripLogger file 5. Only IOException
                // is caught here.
                String sensorValue = "" + pressure[0];

                TripLogger.appendOnFile(5, sensorValue);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
