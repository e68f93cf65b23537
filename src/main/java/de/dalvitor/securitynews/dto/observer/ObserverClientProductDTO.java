package de.dalvitor.securitynews.dto.observer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * DTO class for products retrieved from the observer interface.
 */
public class ObserverClientProductDTO implements Parcelable, Comparable<ObserverClientProductDTO> {

    public String productName;
    public String version;
    /**
     * compareTo singles out 1 (insecure) and 0 (EOL).
     */
    public int stateNumber;
    public int lastScanOfProgram;
    public String vendorProductPage;
    public String[] paths;

    /**
     * String representation of this class.
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        // Needs paths to be non-null, because getPathsFromArray reads its length.
        return "productName: " + this.productName +
                " version: " + this.version +
                " stateNumber: " + this.stateNumber +
                " lastScanOfProgram: " + this.lastScanOfProgram +
                " vendorProductPage: " + this.vendorProductPage +
                " paths: " + getPathsFromArray(this.paths);
    }

    /**
     * Returns a string representation of the paths within the given array.
     * @param array Array object.
     * @return String representation of array objects.
     */
    private static String getPathsFromArray(String[] array) {
        String returnString = "";

        // Every path is followed by a space, e.g. {"a", "b"} gives "a b ". An empty array gives
        // "".
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                returnString = returnString + array[i] + " ";
            }
        }

        return returnString;
    }

    /**
     * Default constructor.
     */
    public ObserverClientProductDTO() {}

    /**
     * Constructor.
     * @param in Input parcel.
     */
    public ObserverClientProductDTO(Parcel in) {
        // Must stay in the same order as writeToParcel, since the parcel holds only values.
        this.productName = in.readString();
        this.version = in.readString();
        this.stateNumber = in.readInt();
        this.lastScanOfProgram = in.readInt();
        this.vendorProductPage = in.readString();
        // Returns null if null was written, so paths can be null after re-creation.
        this.paths = in.createStringArray();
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
        dest.writeString(this.productName);
        dest.writeString(this.version);
        dest.writeInt(this.stateNumber);
        dest.writeInt(this.lastScanOfProgram);
        dest.writeString(this.vendorProductPage);
        dest.writeStringArray(this.paths);
    }

    /**
     * Parcelable creator object.
     */
    public static final Creator<ObserverClientProductDTO> CREATOR = new Creator<ObserverClientProductDTO>() {
        @Override
        public ObserverClientProductDTO createFromParcel(Parcel source) {
            return new ObserverClientProductDTO(source);
        }

        @Override
        public ObserverClientProductDTO[] newArray(int size) {
            return new ObserverClientProductDTO[size];
        }
    };

    /**
     * Orders by state number (insecure before EOL), then by product name.
     */
    @Override
    public int compareTo(ObserverClientProductDTO another) {
        int result = 0;

        // The state numbers are small, so this subtraction cannot overflow.
        int compareVal = this.stateNumber - another.stateNumber;

        if (compareVal == 0) {
            // Equal states fall back to a case-insensitive name order, which needs productName to
            // be non-null on both sides.
            result = this.productName.toLowerCase(Locale.GERMAN).compareTo(another.productName.toLowerCase(Locale.GERMAN));
        }
        else {
            // Only the 1/0 pair is inverted. The resulting order is -1, 1, 0, 2: for example 1 vs
            // 0 gives -1, and 0 vs 2 gives -2.
            if ((this.stateNumber == 1) && (another.stateNumber == 0) || (this.stateNumber == 0) && (another.stateNumber == 1)) {
                compareVal *= -1;
            }

            result = compareVal;
        }

        return result;
    }
}
