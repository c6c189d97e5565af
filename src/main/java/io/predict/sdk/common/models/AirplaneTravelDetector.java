/*
 * Holds no trip state itself: after every cell change it writes the cell id and the last GPS fix,
 * as "lat,lon,time", to Settings, and the next change reads them back. When the cell id differs
 * and the straight-line distance in meters is above the threshold, it builds an undetermined-mode
 * segment from the old fix to the new one and hands it to PredictIOCallbacks.
 */
package io.predict.sdk.common.models;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;

import io.predict.PIOTripSegment;
import io.predict.TransportationMode;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;

/**
 * On each cell change, compares the device's position with the one stored at the previous change
 * (kept in Settings, so that a flight with the phone off still counts). A jump beyond
 * Settings.getLongDistanceThreshold() is reported as travel by airplane.
 */
public class AirplaneTravelDetector {

    private static AirplaneTravelDetector sInstance;
    private final Context mContext;

    private AirplaneTravelDetector(Context context) {
        // Keeps the application context, so the singleton holds no caller's context.
        mContext = context.getApplicationContext();
    }

    public static synchronized AirplaneTravelDetector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AirplaneTravelDetector(context);
        }
        return sInstance;
    }

    public void onCellChange(CellLocation cellLocation) {
        Settings settings = Settings.getInstance(mContext);
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Reads only the GPS provider's last known fix and requests none, so the check may see an
        // old position or none at all.
        Location current = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location previous = parseLocation(settings.getLastCellLocation());
        String cellId = cellLocation.toString();

        // All four conditions must hold. Example: stored and current fixes 400 km apart, a new
        // cell id and a threshold under 400000 m report a flight; the same cell or a missing fix
        // reports nothing.
        if (current != null && previous != null && !cellId.equals(settings.getLastCellId())
                && previous.distanceTo(current) > settings.getLongDistanceThreshold()) {
            Log.write("Traveled by airplane " + previous.distanceTo(current) + " m");
            // The trip id comes from the previous fix's time and the event id from the current
            // fix's time; the previous fix is the start and the current one the end.
            PIOTripSegment segment = new PIOTripSegment(Utils.getNewTripUuid(mContext, previous.getTime()),
                    Utils.getEventUDID(mContext, current.getTime()),
                    Utils.getDateFromTimestamp(previous.getTime()), previous,
                    Utils.getDateFromTimestamp(current.getTime()), current,
                    TransportationMode.UNDETERMINED, null, null, false);
            PredictIOCallbacks.getInstance().onTraveledByAirplane(mContext, segment);
        }

        // The cell id is saved on every call but the location only when a fix exists, so the
        // stored fix may date from several changes back.
        settings.setLastCellId(cellId);
        if (current != null) {
            settings.setLastCellLocation(current.getLatitude() + "," + current.getLongitude() + "," + current.getTime());
        }
    }

    /**
     * Reads the form written in onCellChange: latitude, longitude, then time in milliseconds; null
     * means nothing has been stored yet.
     */
    private static Location parseLocation(String stored) {
        if (stored == null) {
            return null;
        }
        String[] fields = stored.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(fields[0]));
        location.setLongitude(Double.parseDouble(fields[1]));
        location.setTime(Long.parseLong(fields[2]));
        return location;
    }
}
