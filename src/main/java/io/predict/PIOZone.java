/*
 * Describes a geographic zone classed as home, work or other, with a center coordinate and a
 * radius, and makes it parcelable so it can travel inside a PIOTripSegment.
 */
package io.predict;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class PIOZone implements Parcelable {

    public enum PIOZoneType {
        HOME,
        WORK,
        OTHER
    }

    public final PIOZoneType zoneType;
    public final LatLng center;
    public final long radius;

    public PIOZone(final PIOZoneType zoneType, final LatLng center, final long radius) {
        this.zoneType = zoneType;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public String toString() {
        // Prints the center as {lat;lng} and tolerates a null type or center.
        return "PIOZone{" +
                "zoneType=" + ((zoneType == null) ? null : zoneType.name()) +
                ", center=" + ((center != null) ? "{" + center.latitude + ";" + center.longitude + "}" : null) +
                ", radius=" + radius +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null zone type is written as -1; the Parcel constructor reads the three values back in
        // this same order: type, center, radius.
        dest.writeInt(this.zoneType == null ? -1 : this.zoneType.ordinal());
        dest.writeParcelable(this.center, flags);
        dest.writeLong(this.radius);
    }

    protected PIOZone(Parcel in) {
        int tmpZoneType = in.readInt();
        // Any value other than -1 indexes PIOZoneType.values(), so with the order HOME, WORK,
        // OTHER a stored 1 becomes WORK.
        this.zoneType = tmpZoneType == -1 ? null : PIOZoneType.values()[tmpZoneType];
        this.center = in.readParcelable(LatLng.class.getClassLoader());
        this.radius = in.readLong();
    }

    public static final Parcelable.Creator<PIOZone> CREATOR = new Parcelable.Creator<PIOZone>() {
        @Override
        public PIOZone createFromParcel(Parcel source) {
            return new PIOZone(source);
        }

        @Override
        public PIOZone[] newArray(int size) {
            return new PIOZone[size];
        }
    };
}
