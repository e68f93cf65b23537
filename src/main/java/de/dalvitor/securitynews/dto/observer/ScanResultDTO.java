package de.dalvitor.securitynews.dto.observer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO class for scan results retrieved from the observer interface.
 */
public class ScanResultDTO implements Parcelable {

    public int id;
    public int machine;
    public String dataRetrieved;
    /**
     * Written to the parcel as a nested Parcelable; a null overview stays null, and toString then
     * prints N/A.
     */
    public SystemOverviewDTO systemOverview;
    public List<ObserverClientProductDTO> products;

    /**
     * String representation of this class.
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        // A null or empty product list prints a fixed text instead of a count of 0.
        return "id: " + this.id +
                " - machine: " + this.machine +
                " - dataRetrieved: " + this.dataRetrieved +
                " - systemOverview: " + ((this.systemOverview != null) ? this.systemOverview.toString() : "N/A") +
                " - product count: " + ((this.products != null && this.products.size() > 0) ? Integer.toString(this.products.size()) : "keine Produkte vorhanden");
    }

    /**
     * Default constructor.
     */
    public ScanResultDTO() {
        // Starts empty, so products can be added without a null check.
        this.products = new ArrayList<ObserverClientProductDTO>();
    }

    /**
     * Constructor for re-creation using a parcel object.
     * @param in Input parcel.
     */
    public ScanResultDTO(Parcel in) {
        this.id = in.readInt();
        this.machine = in.readInt();
        this.dataRetrieved = in.readString();
        this.systemOverview = in.readParcelable(SystemOverviewDTO.class.getClassLoader());
        // readTypedList fills an existing list, so the list has to be created before the call.
        this.products = new ArrayList<ObserverClientProductDTO>();
        in.readTypedList(this.products, ObserverClientProductDTO.CREATOR);
    }

    /**
     * Returns flags related to defined marshalled representation object.
     * @return Flags related to marshalled representation object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this object to the Android parcel.
     * @param dest Destination parcel object.
     * @param flags Flags related to delivered object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.machine);
        dest.writeString(this.dataRetrieved);
        dest.writeParcelable(this.systemOverview, flags);
        // Each product is written by its own writeToParcel, so its field order defines the nested
        // layout read back by CREATOR.
        dest.writeTypedList(this.products);
    }

    /**
     * Parcelable creator object.
     */
    public static final Creator<ScanResultDTO> CREATOR = new Creator<ScanResultDTO>() {
        @Override
        public ScanResultDTO createFromParcel(Parcel in) {
            return new ScanResultDTO(in);
        }

        @Override
        public ScanResultDTO[] newArray(int size) {
            return new ScanResultDTO[size];
        }
    };
}
