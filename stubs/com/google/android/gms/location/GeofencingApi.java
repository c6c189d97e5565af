/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the registered circles with each fix that Android's LocationManager reports, and
 * raises the PendingIntent of a circle when a fix leaves it.
 */
public class GeofencingApi {
    private final Map<String, Geofence.Circle> mCircles = new HashMap<>();
    private final Map<String, PendingIntent> mIntents = new HashMap<>();
    private final Map<String, Boolean> mInside = new HashMap<>();
    private Context mContext;

    private final android.location.LocationListener mListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        // Only GPS fixes are watched, and the context of the first call is kept for every later
        // one.
        if (mContext == null) {
            mContext = client.getContext();
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, mListener, Looper.getMainLooper());
        }
        for (Geofence geofence : request.mGeofences) {
            mCircles.put(geofence.getRequestId(), (Geofence.Circle) geofence);
            mIntents.put(geofence.getRequestId(), intent);
            // Each circle starts as inside, so the first fix within it sends nothing and the first
            // fix outside sends an exit; Play services judges the start from where the device is.
            mInside.put(geofence.getRequestId(), true);
        }
    }

    private synchronized void onFix(Location location) {
        for (Geofence.Circle circle : mCircles.values()) {
            float[] distance = new float[1];
            Location.distanceBetween(circle.mLatitude, circle.mLongitude, location.getLatitude(), location.getLongitude(), distance);
            boolean inside = distance[0] <= circle.mRadius;
            boolean wasInside = mInside.put(circle.mRequestId, inside);
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (inside != wasInside && (circle.mTransitions & transition) != 0) {
                try {
                    mIntents.get(circle.mRequestId).send(mContext, 0, new Intent()
                            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                            .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[]{circle.mRequestId}));
                } catch (PendingIntent.CanceledException e) {
                    // The app is gone; nothing receives the transition.
                }
            }
        }
    }
}
