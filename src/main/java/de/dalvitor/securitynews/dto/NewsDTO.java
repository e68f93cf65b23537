package de.dalvitor.securitynews.dto;

import android.os.Parcel;
import android.os.Parcelable;

import de.dalvitor.securitynews.model.News;
import de.dalvitor.securitynews.util.Utilities;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Holds a news entry with date, details URL and categories on top of News. It can travel as a
 * Parcelable, and writeToParcel and the Parcel constructor must use the same field order.
 */
public class NewsDTO extends News implements Serializable {

    public int dateTs;
    public String detailsUrl;
    public int primaryCat;
    public int[] catList;
    /**
     * Jackson skips this flag, but it is written to and read from the Parcel.
     */
    @JsonIgnore
    public boolean isNews;

    public NewsDTO() {
    }

    /**
     * Leaves catList null and read, isFavourite and isNews false, so callers set those separately.
     */
    public NewsDTO(long id, String title, String content, String detailsUrl, String date, int dateTs, int primaryCat) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.detailsUrl = detailsUrl;
        this.date = date;
        this.dateTs = dateTs;
        this.primaryCat = primaryCat;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("NewsDTO: title: ").append(this.title)
            .append(" - catList: ").append(Utilities.implode(this.catList))
            .append(" - isFavourite: ").append(this.isFavourite ? "Ja." : "Nein.")
            .append(" - gelesen? ").append(this.read ? "Ja." : "Nein.")
            .toString();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. id comes first as a long, and
     * the three flags come last as bytes, 1 meaning true.
     */
    public NewsDTO(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.content = in.readString();
        this.date = in.readString();
        this.dateTs = in.readInt();
        this.detailsUrl = in.readString();
        this.primaryCat = in.readInt();
        this.catList = in.createIntArray();
        this.read = (in.readByte() == 1);
        this.isFavourite = (in.readByte() == 1);
        this.isNews = (in.readByte() == 1);
    }

    /**
     * Android uses this creator to rebuild NewsDTO instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<NewsDTO> CREATOR = new Parcelable.Creator<NewsDTO>() {
        public NewsDTO createFromParcel(Parcel in) {
            return new NewsDTO(in);
        }

        public NewsDTO[] newArray(int size) {
            return new NewsDTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.date);
        dest.writeInt(this.dateTs);
        dest.writeString(this.detailsUrl);
        dest.writeInt(this.primaryCat);
        dest.writeIntArray(this.catList);
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeByte((byte) (this.isFavourite ? 1 : 0));
        dest.writeByte((byte) (this.isNews ? 1 : 0));
    }
}
