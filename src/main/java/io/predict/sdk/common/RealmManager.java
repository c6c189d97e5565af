package io.predict.sdk.common;

import android.location.Location;

import io.predict.sdk.common.realm_model.TripLocation;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the user to easily manipulate Realm insertion/retrieval
 */
public class RealmManager {
    private static final long REALM_DB_VERSION = 1;
    private static final String REALM_DB = "predict.io.realm";

    /**
     * Set the default configuration required for the database
     * @return Realm Configuration object
     */
    public static RealmConfiguration setRealmConfiguration(){
        RealmConfiguration mRealmConfig = new RealmConfiguration.Builder()
                .name(REALM_DB)
                .schemaVersion(REALM_DB_VERSION)
                .migration(new Migration())
                .build();

        // getDefaultInstance() calls elsewhere use this configuration only after this has run.
        Realm.setDefaultConfiguration(mRealmConfig);
        return mRealmConfig;
    }

    /**
     * Add a trip location to the {@link TripLocation} realm table
     * @param location trip location
     */
    public static void addLocation(final Location location) {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Ids start at 0 on an empty table and follow the highest stored id. The id is
                    // read inside the transaction, so two writers never take the same one.
                    realm.copyToRealmOrUpdate(new TripLocation(getNextTripLocId(realm), location));
                }
            });
        } finally {
            // Closed in finally, so the instance is released even when the insert throws.
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Retrieve all the locations
     * @return List of trip locations
     */
    public static List<TripLocation> getLocations(){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TripLocation> realmResults = realm.where(TripLocation.class).findAll();
        List<TripLocation> tripLocationList = new ArrayList<>();
        // Copies, since the rows read from the instance are no longer valid once it is closed.
        tripLocationList.addAll(realm.copyFromRealm(realmResults));
        realm.close();

        return tripLocationList;
    }

    /**
     * get the next trip location ID - which is (maxValue present in DB + 1)
     * @param realm realm instance
     * @return next trip location ID.
     */
    private static int getNextTripLocId(Realm realm){
        Number nextKey = realm.where(TripLocation.class).max("id");
        // Example: a highest id of 41 gives 42, and an empty table gives 0.
        return (nextKey != null) ? (nextKey.intValue() + 1) : 0;
    }

    /**
     * Get the location heading from the stored location before the matching one
     * @param startLocation the location to look up
     * @return the heading
     */
    public static Float getLocationHeading(Location startLocation) {
        Float heading;
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<TripLocation> tripQuery = realm.where(TripLocation.class);
            // Needs an exact match on longitude, latitude and time. Any difference falls back to
            // the location's own bearing.
            TripLocation desiredStartingLocation = tripQuery.equalTo("locLongitude", startLocation.getLongitude())
                    .equalTo("locLatitude", startLocation.getLatitude())
                    .equalTo("locTime", startLocation.getTime())
                    .findFirst();

            ArrayList<Location> locations = new ArrayList<>();
            if (desiredStartingLocation != null) {
                // between() includes both ends, so this yields the matched row and the one with
                // the previous id. When the match has id 0, or the previous id is missing, only
                // one row comes back.
                RealmResults<TripLocation> tripLocations = realm.where(TripLocation.class)
                        .between("id",
                                desiredStartingLocation.getId() - 1,
                                desiredStartingLocation.getId())
                        .findAll();

                for (TripLocation tripLocation : tripLocations) {
                    locations.add(tripLocation.getLocation());
                }
            }

            // With two rows, the heading is the bearing in degrees from the first to the second.
            // Otherwise the caller's own bearing is used.
            if (locations.size() > 1) {
                Location startFilteredLocation = locations.get(0);
                Location endFilterLocation = locations.get(1);
                heading = startFilteredLocation.bearingTo(endFilterLocation);
            } else {
                heading = startLocation.getBearing();
            }
        } catch (Exception e) {
            heading = startLocation.getBearing();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return heading;
    }
}
