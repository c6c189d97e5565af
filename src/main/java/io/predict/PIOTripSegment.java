/*
 * Holds one detected trip segment as final fields: departure and arrival times, locations and
 * zones, the transportation mode, and whether the device stayed put after arriving. A segment is
 * built either directly or by copying another segment with a new stationary flag. writeToParcel
 * and the Parcel constructor form a matched pair that write and read the same fields in the same
 * order. CREATOR is the entry point Android uses to rebuild a segment from a Parcel.
 */
package io.predict;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PIOTripSegment implements Parcelable {

    public final String UUID;
    public final Date departureTime;
    public final Location departureLocation;
    public final Date arrivalTime;
    public final Location arrivalLocation;
    public final TransportationMode transportationMode;
    public final PIOZone departureZone;
    public final PIOZone arrivalZone;
    /**
     * Boxed Boolean, so it can be null; it is written with writeValue, which carries the null
     * through parceling.
     */
    public final Boolean stationaryAfterArrival;

    public final String event_UUID;

    public PIOTripSegment(final String UUID,
                   final String event_UUID,
                   final Date departureTime,
                   final Location departureLocation,
                   final Date arrivalTime,
                   final Location arrivalLocation,
                   final TransportationMode transportationMode,
                   final PIOZone departureZone,
                   final PIOZone arrivalZone,
                   final Boolean stationaryAfterArrival) {
        this.UUID = UUID;
        this.departureTime = departureTime;
        this.departureLocation = departureLocation;
        this.arrivalTime = arrivalTime;
        this.arrivalLocation = arrivalLocation;
        this.transportationMode = transportationMode;
        this.departureZone = departureZone;
        this.arrivalZone = arrivalZone;
        this.stationaryAfterArrival = stationaryAfterArrival;
        this.event_UUID = event_UUID;
    }

    /**
     * Copies every field reference from the given segment and replaces only
     * stationaryAfterArrival, so the Date and Location objects are shared with the source segment
     * rather than duplicated.
     */
    public PIOTripSegment(final PIOTripSegment pioTripSegment, final Boolean isStationaryAfterArrival) {
        this(pioTripSegment.UUID,
                pioTripSegment.event_UUID,
                pioTripSegment.departureTime,
                pioTripSegment.departureLocation,
                pioTripSegment.arrivalTime,
                pioTripSegment.arrivalLocation,
                pioTripSegment.transportationMode,
                pioTripSegment.departureZone,
                pioTripSegment.arrivalZone,
                isStationaryAfterArrival);
    }

    @Override
    public String toString() {
        // Null-checks each object field so a partly filled segment can still be printed;
        // transportationMode prints its enum name.
        return "PIOTripSegment{" +
                "UUID='" + UUID + '\'' +
                ", event_UUID='" + event_UUID + '\'' +
                ", departureTime=" + ((departureTime == null) ? null : departureTime.toString()) +
                ", departureLocation=" + ((departureLocation == null) ? null : departureLocation.toString()) +
                ", arrivalTime=" + ((arrivalTime == null) ? null : arrivalTime.toString()) +
                ", arrivalLocation=" + ((arrivalLocation == null) ? null : arrivalLocation.toString()) +
                ", transportationMode=" + ((transportationMode == null) ? null : transportationMode.name()) +
                ", departureZone=" + ((departureZone == null) ? null : departureZone.toString()) +
                ", arrivalZone=" + ((arrivalZone != null) ? arrivalZone.toString() : null) +
                ", stationaryAfterArrival=" + stationaryAfterArrival +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since a Parcel stores values
        // without field names; a null date is written as -1 and a null mode as ordinal -1.
        dest.writeString(this.UUID);
        dest.writeString(this.event_UUID);
        dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : -1);
        dest.writeParcelable(this.departureLocation, flags);
        dest.writeLong(this.arrivalTime != null ? this.arrivalTime.getTime() : -1);
        dest.writeParcelable(this.arrivalLocation, flags);
        dest.writeInt(this.transportationMode == null ? -1 : this.transportationMode.ordinal());
        dest.writeParcelable(this.departureZone, flags);
        dest.writeParcelable(this.arrivalZone, flags);
        dest.writeValue(this.stationaryAfterArrival);
    }

    /**
     * Reads fields back in the order writeToParcel wrote them; a -1 long becomes a null Date and a
     * -1 int a null mode, while any other int indexes TransportationMode.values(), so writer and
     * reader need the same enum constant order.
     */
    protected PIOTripSegment(Parcel in) {
        this.UUID = in.readString();
        this.event_UUID = in.readString();

        long tmpDepartureTime = in.readLong();
        this.departureTime = tmpDepartureTime == -1 ? null : new Date(tmpDepartureTime);
        this.departureLocation = in.readParcelable(Location.class.getClassLoader());

        long tmpArrivalTime = in.readLong();
        this.arrivalTime = tmpArrivalTime == -1 ? null : new Date(tmpArrivalTime);
        this.arrivalLocation = in.readParcelable(Location.class.getClassLoader());

        int tmpTransportationMode = in.readInt();
        this.transportationMode = tmpTransportationMode == -1 ? null : TransportationMode.values()[tmpTransportationMode];
        this.departureZone = in.readParcelable(PIOZone.class.getClassLoader());
        this.arrivalZone = in.readParcelable(PIOZone.class.getClassLoader());
        this.stationaryAfterArrival = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract; Android calls createFromParcel to rebuild a segment and
     * newArray to allocate typed arrays.
     */
    public static final Creator<PIOTripSegment> CREATOR = new Creator<PIOTripSegment>() {
        @Override
        public PIOTripSegment createFromParcel(Parcel source) {
            return new PIOTripSegment(source);
        }

        @Override
        public PIOTripSegment[] newArray(int size) {
            return new PIOTripSegment[size];
        }
    };
}
