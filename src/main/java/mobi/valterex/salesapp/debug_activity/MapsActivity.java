/*
 * Draws a map of either the predicted home and work zones or one trip's departure and parked
 * points, chosen by a boolean intent extra. onCreate reads the trip string and requests the map
 * asynchronously, and onMapReady stores it in mMap, which every drawing method needs, so drawing
 * must wait until then. Drawing is further held back until the map has loaded, so the bounds-based
 * camera move has a laid-out map. Each drawn point gets a marker and a translucent circle from
 * plotGeofenceOnMap, and is added to a bounds builder that the camera then fits with 32dp padding.
 */
package mobi.valterex.salesapp.debug_activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import io.predict.PIOZone;
import io.predict.PredictIO;

import mobi.valterex.salesapp.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    public static final String EXTRA_TRIP_DETAILS = "EXTRA_TRIP_DETAILS";
    public static final String EXTRA_SHOW_HOME_WORK_ZONES = "EXTRA_SHOW_HOME_WORK_ZONES";
    private GoogleMap mMap;
    private UiSettings mUiSettings;
    private String mTripDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Only read later inside the map-loaded callback, so reading it after getMapAsync still
        // comes before any use.
        mTripDetails = getIntent().getStringExtra(EXTRA_TRIP_DETAILS);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Any exception from either branch is printed and dropped, such as a short or
                // non-numeric trip string or empty bounds, leaving the map with whatever was drawn
                // so far.
                try {
                    if (getIntent().getBooleanExtra(EXTRA_SHOW_HOME_WORK_ZONES, false)) {
                        showHomeWorkZones();
                    } else {
                        showTripDetails();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void showHomeWorkZones () {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        PIOZone homeZone = PredictIO.getInstance(this).getHomeZone();
        PIOZone workZone = PredictIO.getInstance(this).getWorkZone();

        boolean isSomeZoneDetected = false;
        // A zone counts only when it and its center exist; its radius is passed on as the circle
        // radius in meters.
        if (homeZone != null && homeZone.center != null) {
            mMap.addMarker(new MarkerOptions().position(homeZone.center)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                    .title("Home Zone"));
            boundsBuilder.include(homeZone.center);
            plotGeofenceOnMap(homeZone.center.latitude, homeZone.center.longitude, homeZone.radius, 0x4285f4);
            isSomeZoneDetected = true;
        }

        if (workZone != null && workZone.center != null) {

            mMap.addMarker(new MarkerOptions().position(workZone.center)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
                    .title("Work Zone"));
            boundsBuilder.include(workZone.center);
            plotGeofenceOnMap(workZone.center.latitude, workZone.center.longitude, workZone.radius, 0x4285f4);
            isSomeZoneDetected = true;
        }

        // With no zone, the camera is not moved, since building bounds with no included point
        // would throw.
        if (!isSomeZoneDetected) {
            Toast.makeText(this, "No zone detected yet.\nCheck again after some trips.", Toast.LENGTH_LONG).show();
        } else {

            // Converts 32dp to pixels for the current screen, so at density 2.0 the padding is 64
            // pixels.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
            mMap.animateCamera(cu);
        }
    }

    public void showTripDetails () {

        // Expects at least eight comma-separated fields: 2 and 3 are departure latitude and
        // longitude, 4 its radius, 5 and 6 the parked latitude and longitude, 7 its radius; fields
        // 0 and 1 are not read here.
        String tripDetails [] = mTripDetails.split(",");

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        double departLat = Double.valueOf(tripDetails[2]);
        double departLong = Double.valueOf(tripDetails[3]);
        // A point whose latitude or longitude is exactly 0.0 is treated as missing and gets no
        // marker, circle or bounds entry.
        if (departLat != 0.0 && departLong != 0.0) {

            LatLng parkingEventPosition = new LatLng(departLat, departLong);

            // The departure marker uses hue 110 degrees, a green, to set it apart from the red
            // parked marker.
            mMap.addMarker(new MarkerOptions().position(parkingEventPosition)
                    .icon(BitmapDescriptorFactory.defaultMarker(110.0F))
                    .title(getString(R.string.vacated)));

            boundsBuilder.include (parkingEventPosition);
            plotGeofenceOnMap(departLat, departLong, Float.valueOf(tripDetails[4]), 0x4285f4);
        }

        double parkedLat = Double.valueOf(tripDetails[5]);
        double parkedLong = Double.valueOf(tripDetails[6]);
        if (parkedLat != 0.0 && parkedLong != 0.0) {

            LatLng parkedEventPosition = new LatLng(parkedLat, parkedLong);

            mMap.addMarker(new MarkerOptions().position(parkedEventPosition)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title(getString(R.string.parked)));

            boundsBuilder.include (parkedEventPosition);
            plotGeofenceOnMap(parkedLat, parkedLong, Float.valueOf(tripDetails[7]), 0x4285f4);

        }

        // If both points were skipped the bounds are empty, build throws, and the caller's catch
        // leaves the camera where it was.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
        mMap.animateCamera(cu);
    }

    public void plotGeofenceOnMap (double latitude, double longitude, float radius, int color) {

        LatLng zoneCenter = new LatLng(latitude, longitude);
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(zoneCenter);
        circleOptions.radius(radius);//In meters
        // The color argument carries no alpha, so ORing gives an opaque outline, for example
        // 0xFF4285F4 from 0x4285F4.
        circleOptions.strokeColor(0xFF000000|color);
        circleOptions.strokeWidth(2);
        // Alpha 0x55 is 85 of 255, roughly one third opacity, so the map stays visible under the
        // fill.
        circleOptions.fillColor(0x55000000|color);
        mMap.addCircle(circleOptions);

    }
}
