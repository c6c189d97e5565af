/*
 * Keeps up to 100 recent parking locations in a lazily created singleton queue. It is loaded once
 * from Settings as JSON and rewritten in full on each add. The oldest entries sit at the head and
 * are dropped first, so readers take the newest from the tail. getNearestStartLocation compares
 * the last three parkings with Store's start location to choose where a trip began.
 */
package io.predict.sdk.common;

import android.content.Context;
import android.location.Location;

import io.predict.sdk.detection.Settings;
import io.predict.sdk.thirdparty.gson.Gson;
import io.predict.sdk.thirdparty.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class LastParkingQueue {

    private static LastParkingQueue instance = null;
    private static final int SIZE = 100;

    private Queue<ParkingLocation> mQueue;
    private static final String FIELD_SEPARATOR = ",";
    private static final String OBJECT_SEPARATOR = ":";
    private Settings mSetting;

    private LastParkingQueue() {}

    /**
     * Synchronized so only one instance is built and loaded. The context of the first call is the
     * one whose Settings are kept.
     */
    public static synchronized LastParkingQueue getInstance(Context context) {
        if (instance == null) {
            instance = new LastParkingQueue();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context) {
        mSetting = Settings.getInstance(context);
        String string = mSetting.getSavedParkings();
        mQueue = convertStringToList(string);
        // Absent or unparseable saved text gives null, which falls back to an empty queue.
        if (mQueue == null)
            mQueue = new LinkedList<>();
    }

    public void addParking(ParkingLocation parking) {
        // Removes from the head until fewer than SIZE remain, so the queue never exceeds 100. For
        // example, with 100 stored the oldest goes and the new entry brings the count back to 100.
        while (mQueue.size() >= SIZE)
            mQueue.remove();
        mQueue.add(parking);
        String string = convertListToString(mQueue);
        Log.write("Parking " + mQueue.size() + " added: "
                + parking.getLatitude() + " , " + parking.getLongitude());
        mSetting.saveAllParkings(string);
    }

    public Queue<ParkingLocation> getAllParking() {
        // Returns the live queue, so callers see and share later changes made by addParking.
        return mQueue;
    }

    public LinkedList<ParkingLocation> getAllParkingLinkedList() {
        return (LinkedList<ParkingLocation>) mQueue;
    }

    private String convertListToString(Queue<ParkingLocation> list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    private Queue<ParkingLocation> convertStringToList(String string) {
        Queue<ParkingLocation> list;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<Queue<ParkingLocation>>() {}.getType();
            list = gson.fromJson(string, listType);
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    public ParkingLocation getLastParking() {
        LinkedList<ParkingLocation> list = (LinkedList<ParkingLocation>) mQueue;
        if (list.size() <= 0)
            return null;
        // The tail element is the newest parking, and the method returns null when nothing is
        // stored.
        return list.get(list.size() - 1);
    }

    public ArrayList<ParkingLocation> getLastParkings(int nLastParkings) {
        // Works on a copy and returns the newest first, clamping n to the stored count. For
        // example, with 5 stored and n = 3 it returns the entries at indexes 4, 3 and 2.
        LinkedList<ParkingLocation> copy = new LinkedList<>(mQueue);
        ArrayList<ParkingLocation> result = new ArrayList<>(nLastParkings);

        if (nLastParkings > copy.size())
            nLastParkings = copy.size();
        for (int i = 1; i <= nLastParkings; i++)
            result.add(copy.get(copy.size() - i));
        return result;
    }

    public static Location getNearestStartLocation(Context context) {
        ArrayList<ParkingLocation> parkings =
                LastParkingQueue.getInstance(context).getLastParkings(3);
        Store storeInstance = Store.getInstance();

        if (parkings == null) {
            return storeInstance.getStartLocation();
        }

        Location startLocation = storeInstance.getStartLocation();
        float minimumDistance = Float.MAX_VALUE;
        ParkingLocation nearestParking = null;

        // With no stored parkings the loop never runs and minimumDistance stays at MAX_VALUE, so
        // the stored start location is returned. Ties keep the earlier and newer parking, because
        // the comparison is strict.
        for (ParkingLocation p: parkings) {
            float distanceToStart = p.getLocation().distanceTo(startLocation);
            if (distanceToStart < minimumDistance) {
                minimumDistance = distanceToStart;
                nearestParking = p;
            }
        }

        // a recent parking within 1500 m is taken as the trip start
        if (minimumDistance < 1500.0F) {
            return nearestParking.getLocation();
        } else {
            return storeInstance.getStartLocation();
        }
    }
}
