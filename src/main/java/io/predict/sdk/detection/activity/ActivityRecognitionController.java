/*
 * Starts or stops activity-recognition updates through a Google Play services client, depending on
 * the flag given at construction. commit() connects the lazily built client. The connection
 * callback then either requests updates at the server-configured interval or removes them, and
 * disconnects after either request. Updates go to PIOUtilService through one cached PendingIntent,
 * so the stop path targets the intent the start path registered. A failed connection reports its
 * error code and clears the stored settings.
 */
package io.predict.sdk.detection.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Log;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOUtilService;

public class ActivityRecognitionController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private PendingIntent recognitionIntent;
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True makes onConnected request updates; false makes it remove them.
     */
    private boolean mRequestUpdates;

    public ActivityRecognitionController(Context context, boolean requestUpdates) {
        mContext = context;
        mRequestUpdates = requestUpdates;
    }

    public void commit() {
        getGoogleApiClient().connect();
    }

    private void start() {
        // Falls back to 3000 ms if reading the server setting throws; otherwise the setting is in
        // seconds, so 5 becomes 5000 ms.
        long activityRecognitionDelayMillis = 3000;
        try {
            activityRecognitionDelayMillis = Settings.getInstance(mContext).getServerActivityRecognitionDelaySecs() * 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.write("Activity Recog. started with " + activityRecognitionDelayMillis + " milli secs delay.");
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient,
                activityRecognitionDelayMillis, getPendingIntent());
        if(getGoogleApiClient().isConnected())
            getGoogleApiClient().disconnect();
    }

    private void stopLocationUpdates() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, getPendingIntent());
        if(getGoogleApiClient().isConnected())
            getGoogleApiClient().disconnect();
    }

    /**
     * Built once and reused, so removeActivityUpdates receives the same PendingIntent instance
     * that requestActivityUpdates registered; FLAG_UPDATE_CURRENT keeps an existing matching
     * intent and replaces its extras.
     */
    protected PendingIntent getPendingIntent() {
        if(recognitionIntent == null) {
            Intent intent = new Intent(mContext, PIOUtilService.class);
            intent.setAction("mobi.valterex.sdk.ACTION_ACTIVITY_RECOGNITION");
            recognitionIntent = PendingIntent.getService(mContext, PIOUtilService.REQUEST_CODE_ACTIVITY_RECOGNITION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return recognitionIntent;
    }

    /**
     * Synchronized so concurrent first calls build a single client, with this object registered
     * for both connection callbacks.
     */
    protected synchronized GoogleApiClient getGoogleApiClient() {
        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if(mRequestUpdates)
            start();
        else
            stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        PredictIOCallbacks.getInstance().activationFailed(mContext, connectionResult.getErrorCode());
        Settings.getInstance(mContext).clearSettings();
    }
}
