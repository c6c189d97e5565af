/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
