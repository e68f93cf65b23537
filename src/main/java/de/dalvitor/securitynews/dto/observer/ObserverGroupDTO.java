package de.dalvitor.securitynews.dto.observer;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * DTO class for groups retrieved from the observer interface.
 */
public class ObserverGroupDTO implements Parcelable, Comparable<ObserverGroupDTO> {

    /**
     * Same numbering as the client states in ObserverClientDTO.
     */
    public static final int STATE_NUMBER_INSECURE = 1;
    public static final int STATE_NUMBER_EOL = 0;
    public static final int STATE_NUMBER_PATCHED = 2;
    public static final int STATE_NUMBER_NO_STATE = -1;

    @JsonProperty("id")
    public int groupId;

    @JsonProperty("name")
    public String groupName;

    public int clientCount;

    /**
     * Parcelled as one byte. 1 reads back as true, and any other byte reads back as false.
     */
    public boolean isSynced;

    /**
     * Neither mapped from JSON nor parcelled, so a re-created group has 0 here, which equals
     * STATE_NUMBER_EOL.
     */
    @JsonIgnore
    public int groupState;

    /**
     * String representation of this class.
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        return "" +
                "groupId: " + this.groupId + " - " +
                "groupName: " + this.groupName + " - " +
                "isSynced: " + (this.isSynced ? "Synced." : "Not Synced.") + " - " +
                "groupState: " + this.groupState;
    }

    /**
     * Default constructor.
     */
    public ObserverGroupDTO() {}

    /**
     * Constructor for re-creation using a parcel object.
     * @param in Input parcel.
     */
    public ObserverGroupDTO (Parcel in) {
        // Order must match writeToParcel. groupState is not part of the parcel.
        this.groupId = in.readInt();
        this.groupName = in.readString();
        this.clientCount = in.readInt();
        this.isSynced = in.readByte() == 1;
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
        dest.writeInt(this.groupId);
        dest.writeString(this.groupName);
        dest.writeInt(this.clientCount);
        dest.writeByte((byte) (this.isSynced ? 1 : 0));
    }

    /**
     * Parcelable creator object.
     */
    public static final Creator<ObserverGroupDTO> CREATOR = new Creator<ObserverGroupDTO>() {
        @Override
        public ObserverGroupDTO createFromParcel(Parcel in) {
            return new ObserverGroupDTO(in);
        }

        @Override
        public ObserverGroupDTO[] newArray(int size) {
            return new ObserverGroupDTO[size];
        }
    };

    /**
     * Groups with positive ids come before groups with negative ids.
     */
    @Override
    public int compareTo(ObserverGroupDTO another) {
        // A positive id against a negative one gives -1, a negative against a positive 1. Other
        // pairs use the id difference, e.g. 2 vs 5 gives -3.
        return ((this.groupId > 0 && another.groupId < 0) ? -1
                : (this.groupId < 0 && another.groupId > 0) ? 1 : this.groupId - another.groupId);
    }
}
