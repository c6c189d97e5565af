/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitions;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /**
         * The duration is ignored, so circles never expire in this stub, and build() below checks
         * nothing: a null request id or zero transitions pass, where Play services' build()
         * throws.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitions) {
            mTransitions = transitions;
            return this;
        }

        public Geofence build() {
            return new Circle(mRequestId, mLatitude, mLongitude, mRadius, mTransitions);
        }
    }

    /** A circular region, as the stand-in device watches it. */
    class Circle implements Geofence {
        final String mRequestId;
        final double mLatitude;
        final double mLongitude;
        final float mRadius;
        final int mTransitions;

        Circle(String requestId, double latitude, double longitude, float radius, int transitions) {
            mRequestId = requestId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mTransitions = transitions;
        }

        @Override
        public String getRequestId() {
            return mRequestId;
        }
    }
}
