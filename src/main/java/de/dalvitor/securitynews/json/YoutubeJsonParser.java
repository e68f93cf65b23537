/*
 * Parses a JSON string of YouTube playlists at construction time and keeps the result for
 * getPlaylist. Each entry of "playlists" gives a title, description and thumbnail, and its
 * "content"."items" array gives the videos. Each video's fields come from its "snippet", using the
 * "medium" thumbnail URL and resourceId.videoId.
 */
package de.dalvitor.securitynews.json;

import de.dalvitor.securitynews.ui.util.YoutubePlaylistItem;
import de.dalvitor.securitynews.ui.util.YoutubeVideoItem;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dies Klasse dient zum parsen von empfangenem JSON-Code mit
 * Youtube-Playlists.
 * 
 */
public class YoutubeJsonParser {

	private static final String LOG_TAG = YoutubeJsonParser.class
			.getSimpleName();

	private static final String PLAYLISTS = "playlists";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String THUMBNAIL = "thumbnail";
	private static final String CONTENT = "content";
	private static final String ITEMS = "items";
	private static final String SNIPPET = "snippet";
	private static final String DESCRIPTION2 = "description";
	private static final String PUBLISHED_AT = "publishedAt";
	private static final String THUMBNAILS = "thumbnails";
	private static final String URL = "url";
	private static final String DEFAULT = "medium";
	private static final String RESOURCE_ID = "resourceId";
	private static final String VIDEO_ID = "videoId";

	private ArrayList<YoutubePlaylistItem> playlist;

	/**
	 * Geparst und verarbeitet JSON-Objekt zu der Klasse
	 * <code>YoutubePlaylistItem</code>.
	 * 
	 * @param jsonString
	 *            Ein empfangenes JSON-Objekt.
	 */
	public YoutubeJsonParser(String jsonString) {
		// The list is created before parsing, so getPlaylist never returns null, even if the JSON
		// cannot be read.
		playlist = new ArrayList<YoutubePlaylistItem>();

		try {
			JSONArray jsonPlaylist = new JSONObject(jsonString)
					.getJSONArray(PLAYLISTS);

			for (int i = 0; i < jsonPlaylist.length(); i++) {
				String playlistTitle = jsonPlaylist.getJSONObject(i).getString(
						TITLE);
				String playlistDescription = jsonPlaylist.getJSONObject(i)
						.getString(DESCRIPTION);
				String playlistThumbnail = jsonPlaylist.getJSONObject(i)
						.getString(THUMBNAIL);

				// A video list is built for each playlist and attached only once every video in it
				// has been read.
				JSONArray jsonVideo = jsonPlaylist.getJSONObject(i)
						.getJSONObject(CONTENT).getJSONArray(ITEMS);
				ArrayList<YoutubeVideoItem> videoList = new ArrayList<YoutubeVideoItem>();

				for (int k = 0; k < jsonVideo.length(); k++) {
					JSONObject jsonVideoSnippet = jsonVideo.getJSONObject(k)
							.getJSONObject(SNIPPET);
					String videoTitle = jsonVideoSnippet.getString(TITLE);
					String videoDescription = jsonVideoSnippet
							.getString(DESCRIPTION2);
					String videoDate = jsonVideoSnippet
							.getString(PUBLISHED_AT);

					// Only the "medium" thumbnail size is read, and its absence throws.
					JSONObject jsonVideoThumbnail = jsonVideoSnippet
							.getJSONObject(THUMBNAILS).getJSONObject(DEFAULT);
					String videoThumbnail = jsonVideoThumbnail.getString(URL);

					String videoId = jsonVideoSnippet.getJSONObject(
							RESOURCE_ID).getString(VIDEO_ID);

					videoList.add(new YoutubeVideoItem(videoId, videoTitle,
							videoDate, videoDescription, videoThumbnail));
				}
				playlist.add(new YoutubePlaylistItem(playlistTitle,
						playlistDescription, playlistThumbnail, videoList));
			}

		} catch (JSONException e) {
			// A JSONException stops all parsing. Playlists completed earlier stay in the list,
			// while the playlist in progress and any later ones are left out.
			Logger.e(LOG_TAG, "Youtube Parser Exeption: " + e.getMessage());
		}
		Logger.i(LOG_TAG, "Youtube Playlist geparst.");
	}

	/**
	 * Liefert die geparsten Playlist-Items.
	 * 
	 * @return Playlist Item aus Youtube-Playlist
	 */
	public ArrayList<YoutubePlaylistItem> getPlaylist() {
		// This returns the parser's own list instance, so changes made by the caller are seen by
		// every later call.
		return playlist;
	}

}
