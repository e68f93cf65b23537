/*
 * Carries a channel provider's id, name and url between Android components as a Parcelable. The
 * Parcel constructor rebuilds an instance field by field, and CREATOR is the entry point Android
 * uses to call that constructor or allocate arrays.
 */
package de.dalvitor.securitynews.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelProviderDTO implements Parcelable {

	public int id;
	public String name;
	public String url;

	public ChannelProviderDTO() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: id, name, url.
	 */
	public ChannelProviderDTO(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.url = in.readString();
	}

	public static final Parcelable.Creator<ChannelProviderDTO> CREATOR = new Parcelable.Creator<ChannelProviderDTO>() {
		public ChannelProviderDTO createFromParcel(Parcel in) {
			return new ChannelProviderDTO(in);
		}

		public ChannelProviderDTO[] newArray(int size) {
			return new ChannelProviderDTO[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero reports that none of the three fields needs special parcel handling.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.url);
	}

	@Override
	public String toString() {
		// StringBuilder appends a null name or url as the text "null", so this never throws on
		// unset fields.
		return new StringBuilder()
			.append(ChannelProviderDTO.class.getSimpleName())
			.append(" [")
			.append(" id: ").append(id)
			.append(" - name: ").append(name)
			.append(" - url: ").append(url)
			.append("]").toString();
	}
}
