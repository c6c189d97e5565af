/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.maps.model;

public class CircleOptions {
    private LatLng mCenter;
    private double mRadius;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /**
     * Stroke and fill settings are dropped, so no getter returns them as Play services'
     * CircleOptions would.
     */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }
}
