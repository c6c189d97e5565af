package io.predict.sdk.detection.parkingzones;

import io.predict.sdk.common.ParkingLocation;

import java.util.ArrayList;
import java.util.Queue;

public class Clustering {
    // min group size
    public static final int MIN_GROUP_SIZE = 3;
    // max distance in meters from a group centre
    public static final int RADIUS = 300;

    // Groups parking locations into clusters by distance to a group centre,
    // keeping only groups with at least MIN_GROUP_SIZE points
    public static ArrayList<ClusterItem> ClusterParkings(Queue<ParkingLocation> locations)
    {
        ArrayList<ClusterItem> groups = new ArrayList<ClusterItem>();
        ArrayList<ClusterItem> finalGroups ;
        // Null or empty input returns an empty list, never null.
        if (locations == null || locations.size() < 1) {
            finalGroups = new ArrayList<ClusterItem>();
            return finalGroups;
        }

        // split points into groups
        for (ParkingLocation loc : locations) {
            // check if there is any group suitable for current item
            boolean found = false;
            for (ClusterItem groupItem : groups) {
                // check if there is a group with center closer than RADIUS
                if (groupItem.addLocation(loc, loc.getTime())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // no group to add point - create new one
                ClusterItem newCLuster = new ClusterItem(ClusterItem.ZoneType.OTHER, loc);
                groups.add(newCLuster);
            }
        }

        // filter items with count less than MIN_GROUP_SIZE
        finalGroups = new ArrayList<ClusterItem>();
        for (ClusterItem groupItem : groups) {
            // Groups smaller than MIN_GROUP_SIZE are dropped, e.g. a pair of nearby points never
            // forms a zone.
            if (groupItem.size() >= MIN_GROUP_SIZE) {
                finalGroups.add(groupItem);
            }
        }

        return finalGroups;
    }
}
