package de.dalvitor.securitynews.dto.observer;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * DTO class for clients retrieved from the observer interface.
 */
public class ObserverClientDTO implements Parcelable {

    /**
     * Client is insecure.
     */
    public static final int CLIENT_STATE_INSECURE = 1;

    /**
     * Client is EOL.
     */
    public static final int CLIENT_STATE_EOL = 0;

    /**
     * Client is patched.
     */
    public static final int CLIENT_STATE_PATCHED = 2;

    /**
     * No client state.
     */
    public static final int CLIENT_STATE_NO_STATE = -1;

    /**
     * Client has not been synchronized yet.
     */
    public static final int CLIENT_STATE_NOT_SYNCED = -1;

    /**
     * Client provider identifier is wrong.
     */
    public static final int CLIENT_PROV_ID_WRONG = -2;

    /**
     * Client is not grouped.
     */
    public static final int CLIENT_STATE_NOT_GROUPED = -1;

    /**
     * Boxed, so the JSON mapping can leave it null, but writeToParcel unboxes it and needs a value
     * before the object is parcelled.
     */
    @JsonProperty("id")
    public Integer clientId;

    @JsonProperty("identifier")
    public String providerIdentifer;

    @JsonProperty("name")
    public String clientName;

    @JsonProperty("provider")
    public int provider;

    /**
     * Plain int, so a JSON object without "group" leaves 0 here, not CLIENT_STATE_NOT_GROUPED.
     */
    @JsonProperty("group")
    public int groupId;

    /**
     * Neither mapped from JSON nor written to the parcel, so it is always null after re-creation
     * from a parcel.
     */
    @JsonIgnore
    public SystemOverviewDTO systemOverview;

    /**
     * Not mapped from JSON. It is parcelled as a string with null encoded as "-4711", so a real
     * state of -4711 would read back as null. No state and not synced share -1, so the value alone
     * cannot tell them apart.
     */
    @JsonIgnore
    public Integer clientState;

    /**
     * String representation of this class.
     * @return String representation of this class.
     */
    @Override
    public String toString() {
        return "[" +
                "clientId: " + this.clientId + " - " +
                "providerIdentifier: " + this.providerIdentifer + " - " +
                "clientName: " + this.clientName + " - " +
                "provider: " + this.provider + " - " +
                "groupId: " + this.groupId + " - " +
                "clientState: " + (this.clientState != null ? this.clientState : " - ]");
    }

    /**
     * Default constructor.
     */
    public ObserverClientDTO() {}

    /**
     * Constructor for re-creation using a parcel object.
     * @param in Input parcel object.
     */
    public ObserverClientDTO (Parcel in) {
        // clientId
        this.clientId = Integer.parseInt(in.readString());

        // provider identifier
        this.providerIdentifer = in.readString();

        // client name
        this.clientName = in.readString();

        // provider id
        this.provider = in.readInt();

        // group id
        this.groupId = in.readInt();

        // client state
        String state = in.readString();

        // parse state, -4711 marks a missing state
        this.clientState = state.equals(Integer.toString(-4711)) ? null : Integer.parseInt(state);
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
        // write client id
        dest.writeString(Integer.toString(this.clientId));

        // write provider identifier
        dest.writeString(this.providerIdentifer);

        // write client name
        dest.writeString(this.clientName);

        // write provider id
        dest.writeInt(this.provider);

        // write group id
        dest.writeInt(this.groupId);

        // state number
        dest.writeString((this.clientState != null) ? Integer.toString(this.clientState) : Integer.toString(-4711));
    }

    /**
     * Parcelable creator object.
     */
    public static final Creator<ObserverClientDTO> CREATOR = new Creator<ObserverClientDTO>() {
        @Override
        public ObserverClientDTO createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel wrote them; the parcel carries no names.
            return new ObserverClientDTO(in);
        }

        @Override
        public ObserverClientDTO[] newArray(int size) {
            return new ObserverClientDTO[size];
        }
    };
}
