package io.predict.sdk.detection.parkingzones;

import com.google.android.gms.maps.model.LatLng;

import io.predict.sdk.common.ParkingLocation;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One zone: either a single PARKING or MAP location, or a group of trip locations within
 * Clustering.RADIUS of a moving centre. A group is typed HOME, WORK or OTHER by its weekday trip
 * times.
 */
public class ClusterItem {
    /**
     * ZoneType copies these values when the enum is initialized; assigning them afterwards does
     * not change its multipliers.
     */
    public static float PARKING_MULTIPLIER = 0.05f; // multiplier for parking locations
    public static float MAP_MULTIPLIER = 0.05f; // multiplier for map locations (bonus)
    private ParkingLocation mAgregatedCentre;


    private ZoneType mZoneType; // zone type (home, work)
    private int mDayStart; // points in the group which start a trip at start of day (morning)
    private int mDayEnd; // points in the group which start a trip at end of day (evening)
    private int mOther;

    private ParkingLocation mCenterPoint; // point in the centre of group

    private ArrayList<ParkingLocation> mLocations; // all points in group for additional analysis

    public ClusterItem(ZoneType zoneType, ParkingLocation loc) {
        mZoneType = zoneType;
        // For PARKING and MAP the passed location is kept as the centre object itself. A group
        // centres on a copy below, since updateCenter moves the centre in place.
        mCenterPoint = loc;
        mLocations = null;

        // For PARKING and MAP, mLocations stays null, so size, addLocation and getClusterItems
        // apply only to group items.
        if (zoneType == ZoneType.PARKING || zoneType == ZoneType.MAP) {
            // not an clustering item, a location item
            // what matters here is only centre point
            mAgregatedCentre = mCenterPoint;
        } else {
            mCenterPoint = new ParkingLocation(loc.getLatitude(), loc.getLongitude(), loc.getTime(), loc.getAccuracy());
            mLocations = new ArrayList<ParkingLocation>();
            mLocations.add(loc);
            updateTime(loc.getTime());
            updateZoneType();
        }
    }

    /**
     * Add location to the cluster group
     *
     * @param loc new location
     * @param time trip start time
     * @return <code>true</code> if location is close enough to the center to make sense adding
     * it to the same cluster, <code>false</code> - don't change anything
     */
    public boolean addLocation(ParkingLocation loc, long time) {
        boolean result;

        // Distance is measured to the current centre, which shifts after each add. The time
        // argument, not the location's own time, is what gets bucketed.
        if (mCenterPoint.distanceTo(loc) > Clustering.RADIUS) {
            result = false;
        } else {
            mLocations.add(loc);
            updateCenter();
            updateTime(time);
            updateZoneType();
            result = true;
        }
        return result;
    }

    /**
     * Move the centre to the middle of the bounding box of all points
     */
    private void updateCenter() {
        ParkingLocation tempLocation = mLocations.get(0);
        LatLng min = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());
        LatLng max = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());
        for (ParkingLocation eachLocation : mLocations) {
            double minLatitude = Math.min(min.latitude, eachLocation.getLatitude());
            double minLongitude = Math.min(min.longitude, eachLocation.getLongitude());
            double maxLatitude = Math.max(max.latitude, eachLocation.getLatitude());
            double maxLongitude = Math.max(max.longitude, eachLocation.getLongitude());
            min = new LatLng(minLatitude, minLongitude);
            max = new LatLng(maxLatitude, maxLongitude);
        }

        // find a centre point on map with min and max coordinates
        double centreLat = min.latitude;
        double centreLon = min.longitude;
        // Takes the midpoint of the bounding box, e.g. latitudes 52.0 and 52.2 give 52.1. Unlike
        // getAggregatedCentre, this is not a mean.
        centreLat += (max.latitude - min.latitude) / 2;
        centreLon += (max.longitude - min.longitude) / 2;
        mCenterPoint.setLatitude(centreLat);
        mCenterPoint.setLongitude(centreLon);
    }

    /**
     * Return mean centre of group:
     */
    public ParkingLocation getAggregatedCentre() {
        // The mean is cached after the first call; locations added afterwards do not change it.
        if (mAgregatedCentre != null) {
            return mAgregatedCentre;
        }

        double sumLat = 0.0;
        double sumLng = 0.0;
        for (ParkingLocation parkingLocation : mLocations) {
            sumLat += parkingLocation.getLatitude();
            sumLng += parkingLocation.getLongitude();
        }

        double aggLat = sumLat / mLocations.size();
        double aggLng = sumLng / mLocations.size();

        mAgregatedCentre = new ParkingLocation(aggLat, aggLng, System.currentTimeMillis(), 0);

        return mAgregatedCentre;
    }

    /**
     * Count a weekday trip time into the morning, evening or other bucket
     */
    private void updateTime(long timeMillis) {
        // calculate day filter
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // Weekend trips fall into no bucket. The day and hour come from the device's default time
        // zone.
        if (!(dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Hours 8 to 11 are inclusive, so 11:59 counts as morning but 12:00 goes to other; 18
            // to 21 works the same way for evening.
            if (hour >= 8 && hour <= 11) {
                mDayStart++;
            } else if (hour >= 18 && hour <= 21) {
                mDayEnd++;
            } else {
                mOther++;
            }
        }
    }

    public LatLng getAggregatedLatLng() {
        if (mAgregatedCentre != null)
            return new LatLng(mAgregatedCentre.getLatitude(), mAgregatedCentre.getLongitude());

        ParkingLocation loc = getAggregatedCentre();
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public int size() {
        return mLocations.size();
    }

    public LatLng getCenterLatlng() {
        return new LatLng(mCenterPoint.getLatitude(), mCenterPoint.getLongitude());
    }

    /**
     * Returns all location point for all points
     *
     * @return all points in a cluster
     */
    public ArrayList<ParkingLocation> getClusterItems() {
        // Returns the internal list, not a copy, and null for PARKING and MAP items.
        return mLocations;
    }

    /**
     * Extract multiplier from zone type
     */
    public float getZoneMultiplier() {
        return mZoneType.getBonusMultiplier();
    }

    @Override
    public String toString() {
        return "ClusterItem [mLocations="
                + (mLocations != null ? mLocations.toString() : "null")
                + ", mCenterPoint=" + mCenterPoint + "]";
    }

    public void updateZoneType() {
        // A type needs a strict lead over both other counts. Any tie, e.g. 2 morning and 2
        // evening, or no weekday trips at all, gives OTHER.
        if (mDayStart > mDayEnd && mDayStart > mOther) {
            mZoneType = ZoneType.HOME;
        } else if (mDayEnd > mDayStart && mDayEnd > mOther) {
            mZoneType = ZoneType.WORK;
        } else {
            mZoneType = ZoneType.OTHER;
        }
    }

    /**
     * Zone type enum
     */
    public enum ZoneType {
        /**
         * HOME, WORK and OTHER share the same multiplier, so only PARKING and MAP differ.
         */
        OTHER(0.01f),
        HOME(0.01f),
        WORK(0.01f),
        PARKING(PARKING_MULTIPLIER),
        MAP(MAP_MULTIPLIER);

        private final float mBonusMultiplier;

        ZoneType(float bonusMultiplier) {
            mBonusMultiplier = bonusMultiplier;
        }

        public float getBonusMultiplier() {
            return mBonusMultiplier;
        }
    }
}
