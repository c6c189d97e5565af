/*
 * Learns a user's home and work places from arrival visits and says which of these zones a
 * location falls in. didVisit loads the saved JSON list from Settings into mFamiliarVisits, merges
 * the visit into an entry within 100 m or adds a new one, saves the list, then clears both fields.
 * The helper methods that read mFamiliarVisits or mSetting depend on that load having run first.
 * getHomeZone and getWorkZone reparse the saved list on every call, keep entries by their home
 * flag, rank them by frequency, then average duration, and return the top zone only if its
 * frequency is at least 5.
 */
package io.predict.sdk.common.models;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import io.predict.PIOZone;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.thirdparty.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Maintains list of familiar visits for user, from which home and work zones are derived.
 * A visit arriving before 6am or from 4pm on counts as a home visit, otherwise as a work visit;
 * a zone is reported only when its most frequent visit reaches the acceptable threshold.
 */

public class FamiliarVisits {

    /**
     * Minimum frequency before a zone is reported, so a top entry counted 4 times still gives
     * null.
     */
    private static final int ACCEPTABLE_FREQUENCY_THRESHOLD = 5;
    /**
     * Shared instance; its list and settings fields are filled only while didVisit runs.
     */
    private static FamiliarVisits mInstance = null;
    /**
     * Compared against distanceBetween, which returns Location.distanceTo metres.
     */
    public static final int ZONE_RADIUS = 150;
    private Settings mSetting;
    private FamiliarVisitsList mFamiliarVisits = null;

    private FamiliarVisits() {

    }

    public static synchronized FamiliarVisits getInstance() {
        if (mInstance == null) {
            mInstance = new FamiliarVisits();
        }
        return mInstance;
    }


    /**
     * Returns null when detection is off on the server, when no entry is flagged home, when the
     * top entry is below the threshold, or when anything throws.
     */
    public PIOZone getHomeZone(Context mContext) {
        try {

            if (!Settings.getInstance(mContext).isUserVisitingZonesDetectionEnabledOnServer()) {
                return null;
            }

            FamiliarVisitsList savedVisits = getFamiliarVisitsFromString(
                    Settings.getInstance(mContext).getSavedFamiliarVisits());
            FamiliarVisitsList homeList = new FamiliarVisitsList();

            for (FamiliarVisit fv : savedVisits) {
                if (fv.isHomeVisit()) {
                    homeList.add(fv);
                }
            }

            // homeList is created just above, so only the emptiness test can decide here.
            if (null == homeList || homeList.size() < 1) {
                return null;
            }

            // After sorting, index 0 holds the highest frequency, with ties broken by longer
            // average duration.
            Collections.sort(homeList, new FamiliarVisitsList.FamiliarVisitsComparator());
            FamiliarVisit home = homeList.get(0);

            if (home.getFrequency() < ACCEPTABLE_FREQUENCY_THRESHOLD) {
                return null;
            }
            return home.getZone();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same ranking as getHomeZone but over entries whose home flag is false.
     */
    public PIOZone getWorkZone(Context mContext) {

        try {

            if (!Settings.getInstance(mContext).isUserVisitingZonesDetectionEnabledOnServer()) {
                return null;
            }


            FamiliarVisitsList savedVisits = getFamiliarVisitsFromString(
                    Settings.getInstance(mContext).getSavedFamiliarVisits());
            FamiliarVisitsList workList = new FamiliarVisitsList();

            for (FamiliarVisit fv : savedVisits) {
                if (!fv.isHomeVisit()) {
                    workList.add(fv);
                }
            }

            if (null == workList || workList.size() < 1) {
                return null;
            }

            Collections.sort(workList, new FamiliarVisitsList.FamiliarVisitsComparator());
            FamiliarVisit work = workList.get(0);

            if (work.getFrequency() < ACCEPTABLE_FREQUENCY_THRESHOLD) {
                return null;
            }
            return work.getZone();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null only when detection is off; a missing fix, a fix at exactly 0,0 or a failure
     * gives an OTHER zone with no center. Home is tested before work, so a point within 150 m of
     * both is reported as home.
     */
    public PIOZone getZoneOfLocation(Context mContext, Location location) {
        if (!Settings.getInstance(mContext).isUserVisitingZonesDetectionEnabledOnServer()) {
            return null;
        }

        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
        }

        try {
            PIOZone home = getHomeZone(mContext);
            if (home != null && distanceBetween(location, home.center) < ZONE_RADIUS) {
                return home;
            }

            PIOZone work = getWorkZone(mContext);

            if (work != null && distanceBetween(location, work.center) < ZONE_RADIUS) {
                return work;
            }
        } catch (Exception e) {
            return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
        }

        return new PIOZone(PIOZone.PIOZoneType.OTHER, null, 0);
    }

    /**
     * This method will be called for arrival at a place and manages additions and updation
     * of familiar list
     *
     * @param visit Visit object containing location address and other data
     * @throws IOException
     */
    public void didVisit(Context mContext, Visit visit) throws IOException {
        logDidVisit(mContext, visit);

        ParkingLocation location = visit.getArrivalLocation();

        // A visit without a usable fix returns before the saved list is read or written.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return;
        }

        // Load, merge and save must run in this order, since addToFamiliarListVisit and
        // saveFamiliarVisits read these two fields.
        mSetting = Settings.getInstance(mContext);
        mFamiliarVisits = getFamiliarVisitsFromString(mSetting.getSavedFamiliarVisits());
        addToFamiliarListVisit(mContext, visit);
        saveFamiliarVisits();

        // Clearing the fields means saveFamiliarVisits called outside didVisit finds mSetting
        // null.
        mSetting = null;
        mFamiliarVisits = null;
        System.gc();
    }

    private void logDidVisit(final Context mContext, final Visit visit) {
    }

    /**
     * Adds a new entry to the familiar visit list, or updates the matching entry; called by didVisit
     *
     * @throws IOException
     */
    public void addToFamiliarListVisit(Context mContext, Visit visit) throws IOException {

        // A match is removed and a rebuilt entry appended, so the updated entry moves to the end;
        // order does not matter because readers sort.
        FamiliarVisit fv = familiarVisitForVisit(visit);
        if (null == fv){
            long frequency = 1;
            long duration = durationForVisit(visit);
            boolean isHome = isHomeVisit(visit);
            FamiliarVisit newFamiliarVisit = new FamiliarVisit(visit, frequency, duration, isHome);
            mFamiliarVisits.add(newFamiliarVisit);
        } else {
            mFamiliarVisits.remove(fv);
            // Every new value is computed from the old entry, and durationForVisit compares
            // newFrequency with the old frequency to tell an increase from a decrease.
            long newFrequency = updateFrequencyOfFamiliarVisit(fv, visit);
            boolean isHome = isHomeVisit(fv, visit, newFrequency);
            long newDuration = durationForVisit(fv, visit, newFrequency);
            Visit newVisit = updateVisitOfFamiliarVisit(fv, visit);
            FamiliarVisit updatedVisit = new FamiliarVisit(newVisit, newFrequency, newDuration, isHome);
            mFamiliarVisits.add(updatedVisit);
        }

    }

    /**
     * Returns instance of FamiliarVisit for a Visit from familiar list array
     */
    public FamiliarVisit familiarVisitForVisit(Visit visit) {
        // The first entry within 100 m in list order wins, so a visit near two entries merges into
        // the earlier one.
        for (FamiliarVisit fv : mFamiliarVisits) {
            if (visit.getArrivalLocation().distanceTo(fv.getVisit().getArrivalLocation()) < 100) {
                return fv;
            }
        }
        return null;
    }

    /**
     * Save new familiar list array
     *
     * @throws IOException
     */
    public void saveFamiliarVisits() throws IOException {
        mSetting.saveAllFamiliarVisits(getStringOfFamiliarVisitsArray(mFamiliarVisits));
    }

    /**
     * Calculate if the visit is home type or not
     */
    public boolean isHomeVisit(Visit visit) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(visit.getArrivalTime());
        // Uses the device's default time zone; arrivals at 05:59 or 16:00 count as home, and 06:00
        // or 15:59 as work.
        long arrivalHour = calendar.get(Calendar.HOUR_OF_DAY);

        if (arrivalHour < 6 || arrivalHour >= 16) return true;

        return false;
    }

    public boolean isHomeVisit(FamiliarVisit fv,
                               Visit newVisit,
                               long freq) {
        // Once an entry has more than one count its flag is kept; only when frequency falls back
        // to 1 does the new arrival hour set it again.
        if (freq > 1) {
            return fv.isHomeVisit();
        } else {
            return isHomeVisit(newVisit);
        }
    }

    /**
     * Calculate duration for a visit in case frequency is one
     */
    public long durationForVisit(Visit visit) {
        // Arrival minus departure in milliseconds, divided by 1000 with the remainder dropped, so
        // times 7,500 ms apart give 7.
        return ((visit.getArrivalTime() - visit.getDepartureTime()) / 1000);
    }

    /**
     * Calculate duration for a visit if frequency needs recalculations
     */
    public long durationForVisit(FamiliarVisit fv,
                                 Visit newVisit,
                                 long freq) {
        // A rise folds the new duration into the running average: average 600 at frequency 2 plus
        // a 900 s visit gives (1200+900)/3 = 700. A fall removes the stored visit's duration:
        // average 600 at frequency 3 minus 300 gives (1800-300)/2 = 750. Frequency 1 restarts from
        // the new visit alone.
        if (freq == 1) {
            return durationForVisit(newVisit);
        } else if (fv.getFrequency() < freq) {
            long dur = durationForVisit(newVisit);
            return ((fv.getAvgDuration() * fv.getFrequency()) + dur) / freq;
        } else if (fv.getFrequency() > freq) {
            long dur = durationForVisit(fv.getVisit());
            return ((fv.getAvgDuration() * fv.getFrequency()) - dur) / freq;
        }

        return fv.getAvgDuration();
    }

    /**
     * Recalculate frequency if new visit is coming within 100 m
     */
    public long updateFrequencyOfFamiliarVisit(FamiliarVisit fv,
                                               Visit newVisit) {
        // A visit in the same home or work category adds one, the other category takes one away,
        // and the result never drops below 1; a home entry at 3 hit by a work-hour arrival goes to
        // 2.
        boolean newVisitIsHome = isHomeVisit(newVisit);
        long newFreq = fv.getFrequency();
        boolean fvIsHome = fv.isHomeVisit();
        if (fvIsHome == newVisitIsHome) {
            newFreq++;
        } else {
            newFreq--;
        }
        return newFreq >= 1 ? newFreq : 1;
    }

    /**
     * Update Visit object for familiarVisit if new visit has better accuracy than previous visit
     */
    public Visit updateVisitOfFamiliarVisit(FamiliarVisit fv,
                                            Visit newVisit) {
        // Keeps the visit with the smaller arrival accuracy value; on a tie the new visit is kept.
        return fv.getVisit().getArrivalLocation().getAccuracy() < newVisit.getArrivalLocation().getAccuracy() ?
                fv.getVisit() : newVisit;
    }


    /**
     * Produces the JSON that Settings stores and getFamiliarVisitsFromString reads back.
     */
    public static String getStringOfFamiliarVisitsArray(FamiliarVisitsList familiarVisits) throws IOException {
        Gson gson = new Gson();
        String json = gson.toJson(familiarVisits);
        return json;
    }

    /**
     * Null, empty or unparseable input yields a new empty list rather than an exception.
     */
    public static FamiliarVisitsList getFamiliarVisitsFromString(String str) {
        FamiliarVisitsList list;
        try {
            if (str != null && !str.equals("")) {
                list = new Gson().fromJson(str, FamiliarVisitsList.class);
            } else {
                list = new FamiliarVisitsList();
            }
        } catch (Exception e) {
           list = new FamiliarVisitsList();
        }

        return list;
    }

    private static double distanceBetween(Location location, LatLng center) {
        // Wraps the zone center in a Location so that distanceTo can measure in metres.
        Location loc = new Location("");
        loc.setLatitude(center.latitude);
        loc.setLongitude(center.longitude);
        return location.distanceTo(loc);
    }

    /**
     * Readers reparse Settings on every call, so home and work zones vanish as soon as this runs.
     */
    public void clear(Context context) {
        Settings.getInstance(context).clearSavedFamiliarVisits();
        mFamiliarVisits = null;
    }
}
