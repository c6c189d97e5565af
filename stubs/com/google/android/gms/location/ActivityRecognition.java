/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Keeps the PendingIntent that activity results are delivered to, as the device would. */
public class ActivityRecognition {
    public static final Object API = new Object();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        private PendingIntent mPendingIntent;

        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            mPendingIntent = callbackIntent;
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            mPendingIntent = null;
        }

        public PendingIntent getPendingIntent() {
            return mPendingIntent;
        }
    }
}
