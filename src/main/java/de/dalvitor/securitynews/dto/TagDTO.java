/*
 * Holds one tag: id, name, provider id and hidden flag. Jackson fills it from JSON, where the key
 * "hidden" maps to isHidden. It is Parcelable, so writeToParcel and the Parcel constructor must
 * use the same field order.
 */
package de.dalvitor.securitynews.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TagDTO implements Parcelable {

	public int id;
	public String name;
	public int provider;
    /**
     * Maps the JSON key "hidden" to this field.
     */
    @JsonProperty("hidden")
	public boolean isHidden;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes id, name, provider and then the flag as one byte, the order the Parcel
		// constructor reads them in.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.provider);
		dest.writeByte((byte) (this.isHidden ? 1 : 0));		
	}
		
	public TagDTO() {};
	  
	public TagDTO(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.provider = in.readInt();
		// Any byte other than 0 counts as hidden.
		this.isHidden = in.readByte() != 0;
	}	
	
	/**
	 * Android uses this creator to rebuild tags and tag arrays from a Parcel.
	 */
	public static final Parcelable.Creator<TagDTO> CREATOR = new Parcelable.Creator<TagDTO>() {
		public TagDTO createFromParcel(Parcel in) {
			return new TagDTO(in);
		}

		public TagDTO[] newArray(int size) {
		    return new TagDTO[size];
		}
	};

    @Override
    public String toString() {
        return new StringBuilder()
            .append(TagDTO.class.getSimpleName())
            .append(" [")
            .append(" id: ").append(id)
            .append(" - name: ").append(name)
            .append(" - provider: ").append(provider)
            .append(" - isHidden: ").append(isHidden ? "true" : "false")
            .append("]").toString();
    }
}
