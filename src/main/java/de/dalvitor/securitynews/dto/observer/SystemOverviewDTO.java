package de.dalvitor.securitynews.dto.observer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * DTO class for system overviews retrieved from the observer interface.
 */
public class SystemOverviewDTO implements Parcelable {

    /**
     * All counts are plain ints and stay 0 when not set.
     */
    public int countInsecure;
    public int countEol;
    public int lastFullScan;
    public int countTotal;
    public int countPatched;
    public int lastChange;

    /**
     * String representation of the class instance.
     * @return String representation of the class object including class information.
     */
    @Override
    public String toString() {
        return " numInsecure: " + this.countInsecure +
                " - numEOL: " + this.countEol +
                " - lastFullScan: " + this.lastFullScan +
                " - lastChange: " + this.lastChange +
                " - numTotal: " + this.countTotal +
                " - numPatched: " + this.countPatched;
    }

    /**
     * Default constructor.
     */
    public SystemOverviewDTO() {}

    /**
     * Constructor for re-instantiation.
     * @param in Input parcel.
     */
    public SystemOverviewDTO(Parcel in) {
        // All six values are ints. A swapped pair between this order and writeToParcel would read
        // back without any error, just with the values exchanged.
        this.countInsecure = in.readInt();
        this.countEol = in.readInt();
        this.lastFullScan = in.readInt();
        this.countTotal = in.readInt();
        this.countPatched = in.readInt();
        this.lastChange = in.readInt();
    }

    /**
     * Returns flags related to defined marshalled representation object.
     * @return Flags related to marshalled representation object.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Writes this object to the Android parcel.
     * @param dest Destination parcel object.
     * @param flags Flags related to delivered object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is insecure, EOL, last full scan, total, patched, last change. The constructor
        // reading from a parcel depends on it.
        dest.writeInt(this.countInsecure);
        dest.writeInt(this.countEol);
        dest.writeInt(this.lastFullScan);
        dest.writeInt(this.countTotal);
        dest.writeInt(this.countPatched);
        dest.writeInt(this.lastChange);
    }

    /**
     * Parcelable creator object.
     */
    public static final Creator<SystemOverviewDTO> CREATOR = new Creator<SystemOverviewDTO>() {
        @Override
        public SystemOverviewDTO createFromParcel(Parcel in) {
            return new SystemOverviewDTO(in);
        }

        @Override
        public SystemOverviewDTO[] newArray(int size) {
            // Only allocates the array; its elements stay null.
            return new SystemOverviewDTO[size];
        }
    };
}
