/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> mGeofences;

    GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public static class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence) {
            mGeofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(mGeofences);
        }
    }
}
