/*
 * Holds the five strings of one video, namely its id, title, publish date, description and
 * thumbnail URL, exactly as the constructor receives them; there are no setters, so the getters
 * always return the constructor's values.
 */
package de.dalvitor.securitynews.ui.util;

public class YoutubeVideoItem {
    private String videoId;
    private String title;
    private String date;
    private String description;
    private String thumbnail;

    /**
     * @param date publishedAt as sent by YouTube, e.g. "2015-03-01T12:00:00.000Z"
     * @param thumbnail url of the "medium" thumbnail
     */
    public YoutubeVideoItem (String videoId, String title, String date, String description, String thumbnail) {
        // Nothing is parsed or checked here, so null is kept as null and the date stays the raw
        // string; any caller that shows it formats it itself.
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.description = description;
        this.thumbnail = thumbnail;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
