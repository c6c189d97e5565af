/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }
}
