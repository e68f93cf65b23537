/*
 * Holds a news item from a channel provider and adds provider, tag and URL data to News. Jackson
 * fills it from JSON: "provider" maps to providerId and "date_modified" to lastModified, while
 * provider and tagNames are skipped. It can travel between Android components as a Parcelable, and
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package de.dalvitor.securitynews.dto;

import android.os.Parcel;
import android.os.Parcelable;

import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.util.Utilities;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ChannelProviderNewsDTO extends News {

    /**
     * Jackson skips this field, and the JSON key "provider" fills providerId instead.
     */
    @JsonIgnore
    public ChannelProviderDTO provider;
    @JsonProperty("provider")
    public int providerId;
    @JsonProperty("date_modified")
    public int lastModified;
    public String[] urls;
    public int[] tags;
    /**
     * Jackson skips this field, and it is carried only through the Parcel.
     */
    @JsonIgnore
    public String[] tagNames;

    @Override
    public String toString() {
        // Cuts content to its first 50 characters plus "..." and shows urls only as a count, which
        // keeps log lines short.
        return new StringBuilder()
            .append(ChannelProviderDTO.class.getSimpleName())
            .append("[")
            .append("id: ").append(id)
            .append(" - providerId: ").append(providerId)
            .append(" - title: ").append(title)
            .append(" - content: ").append(content.length() > 50 ? content.substring(0, 50) + "..." : content)
            .append(" - date: ").append(date)
            .append(" - lastModified: ").append(lastModified)
            .append(" - url: ").append(urls != null ? urls.length : 0)
            .append(" - tags: ").append(tags != null ? Utilities.implode(tags) : "-")
            .append(" - tagNames: ").append(tagNames != null ? Utilities.implode(tagNames) : "-")
            .append(" - read: ").append(read ? "Ja." : "Nein.")
            .append(" - favourite: ").append(isFavourite ? "Ja." : "Nein.")
            .append("]")
            .toString();
    }

    public ChannelProviderNewsDTO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change in one place must be
     * made in the other, or the values shift into the wrong fields.
     */
    public ChannelProviderNewsDTO(Parcel in) {
        // Uses ChannelProviderDTO's class loader so the nested parcelable can be rebuilt.
        this.provider = in.readParcelable(ChannelProviderDTO.class.getClassLoader());
        this.providerId = in.readInt();
        this.id = in.readLong();
        this.title = in.readString();
        this.content = in.readString();
        this.date = in.readString();
        this.lastModified = in.readInt();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        this.read = (in.readByte() == 1);
        this.isFavourite = (in.readByte() == 1);
        this.urls = in.createStringArray();
        this.tags = in.createIntArray();
        this.tagNames = in.createStringArray();
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ChannelProviderNewsDTO> CREATOR = new Parcelable.Creator<ChannelProviderNewsDTO>() {
        public ChannelProviderNewsDTO createFromParcel(Parcel in) {
            return new ChannelProviderNewsDTO(in);
        }

        public ChannelProviderNewsDTO[] newArray(int size) {
            return new ChannelProviderNewsDTO[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first value written must be the provider, because the Parcel constructor reads it
        // first.
        dest.writeParcelable(this.provider, flags);
        dest.writeInt(this.providerId);
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.date);
        dest.writeInt(this.lastModified);
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeByte((byte) (this.isFavourite ? 1 : 0));
        dest.writeStringArray(this.urls);
        dest.writeIntArray(this.tags);
        dest.writeStringArray(this.tagNames);
    }
}
