/*
 * Holds a playlist's title, description, thumbnail and video list, set once in the constructor and
 * read through getters. getVideos returns the very list the constructor received, so changes made
 * through either reference are seen by both.
 */
package de.dalvitor.securitynews.ui.util;

import java.util.ArrayList;

public class YoutubePlaylistItem {
    private String title;
    private String description;
    private String thumbnail;
    private ArrayList<YoutubeVideoItem> videos;

    public YoutubePlaylistItem (String title, String description, String thumbnail, ArrayList<YoutubeVideoItem> videos) {
        this.title = title;
        this.description = description;
        this.thumbnail = thumbnail;
        this.videos = videos;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ArrayList<YoutubeVideoItem> getVideos() {
        return videos;
    }
}
