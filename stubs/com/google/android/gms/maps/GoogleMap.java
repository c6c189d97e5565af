/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

/** A plain view that lists each marker's title and position and each circle. */
public class GoogleMap {
    private final TextView mView;
    private final UiSettings mUiSettings = new UiSettings();

    GoogleMap(Context context) {
        mView = new TextView(context);
    }

    TextView getView() {
        return mView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        callback.onMapLoaded();
    }

    public void addMarker(MarkerOptions options) {
        mView.append(options.getTitle() + " " + options.getPosition().latitude + ","
                + options.getPosition().longitude + "\n");
    }

    public void addCircle(CircleOptions options) {
        mView.append("circle " + options.getCenter().latitude + "," + options.getCenter().longitude
                + " r=" + options.getRadius() + "\n");
    }

    public void animateCamera(CameraUpdate update) {
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
