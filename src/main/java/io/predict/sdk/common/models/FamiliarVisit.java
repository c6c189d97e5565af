/*
 * A repeated visit's frequency, average duration and home flag, which can be turned into a home or
 * work zone around its arrival point.
 */
package io.predict.sdk.common.models;

import com.google.android.gms.maps.model.LatLng;

import io.predict.PIOZone;

/**
 * A place visited again and again: how often, for how long on average, and whether it is home.
 */
public class FamiliarVisit {

    private Visit visit;
    private long frequency;
    private long avgDuration;
    private boolean isHome;

    public FamiliarVisit(Visit visit, long frequency, long avgDuration, boolean isHome) {
        this.visit = visit;
        this.frequency = frequency;
        this.avgDuration = avgDuration;
        this.isHome = isHome;
    }

    public Visit getVisit() {
        return visit;
    }

    public long getFrequency() {
        return frequency;
    }

    public long getAvgDuration() {
        return avgDuration;
    }

    public boolean isHomeVisit() {
        return isHome;
    }

    /**
     * Every visit not marked home becomes a WORK zone, centered on the arrival coordinates with
     * the shared FamiliarVisits.ZONE_RADIUS.
     */
    public PIOZone getZone() {
        return new PIOZone(isHome ? PIOZone.PIOZoneType.HOME : PIOZone.PIOZoneType.WORK,
                new LatLng(visit.getArrivalLocation().getLatitude(), visit.getArrivalLocation().getLongitude()),
                FamiliarVisits.ZONE_RADIUS);
    }
}
