/*
 * Loads playlist JSON through YoutubeResource once the activity exists, parses it into
 * YoutubePlaylistItems and shows them in an ExpandableListView with every group expanded. The
 * inner adapter reads straight from mPlaylists, so replacing that list and calling
 * notifyDataSetChanged is all a refresh needs. Thumbnails are read from internal storage under a
 * name built from the video id. A missing one is downloaded, and the fragment, as the download
 * listener, rebinds the rows when it ends so the stored file is picked up.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.json.YoutubeJsonParser;
import de.dalvitor.securitynews.net.resources.YoutubeResource;
import de.dalvitor.securitynews.net.util.AsyncImageLoader;
import de.dalvitor.securitynews.net.util.ImageLoader;
import de.dalvitor.securitynews.ui.util.YoutubePlaylistItem;
import de.dalvitor.securitynews.ui.util.YoutubeVideoItem;
import de.dalvitor.securitynews.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the YouTube playlists with their videos. A tap on a video opens it on YouTube.
 */
public class YoutubePlaylistFragment extends Fragment implements AsyncImageLoader.ImageLoaderListener {

    /**
     * The video id is appended to this to form the page address opened on a tap.
     */
    private static final String VIDEO_URL = "https://www.youtube.com/watch?v=";

    private Context mContext;
    private ExpandableListView mListView;
    private TextView mNoDataInfo;
    private ProgressBar mProgressBar;

    private PlaylistAdapter mAdapter;
    /**
     * Starts empty, so the adapter reports zero groups before any JSON arrives.
     */
    private ArrayList<YoutubePlaylistItem> mPlaylists = new ArrayList<YoutubePlaylistItem>();
    private DateFormatter mDateFormatter = new DateFormatter();
    /**
     * Names of the thumbnails whose download was started, so each one is requested only once.
     */
    private HashSet<String> mRequestedThumbnails = new HashSet<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as context for inflating rows, loading images and running the
        // resource.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_playlist, container, false);

        mListView = (ExpandableListView) view.findViewById(R.id.elv_youtube_playlist);
        mNoDataInfo = (TextView) view.findViewById(R.id.tv_youtube_playlist_no_data);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pgb_youtube_playlist);

        mAdapter = new PlaylistAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions come from the list view, so they index the same mPlaylists the adapter
                // reads.
                YoutubeVideoItem video = mAdapter.getChild(groupPosition, childPosition);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO_URL + video.getVideoId())));
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Delivers the downloaded JSON, or the cached one if nothing new is available.
        new YoutubeResource(mContext) {
            @Override
            public void onStart(String json) {
                showPlaylists(new YoutubeJsonParser(json).getPlaylist());
            }
        }.execute();
    }

    @Override
    public void onImageDownloadFinished() {
        // Rebinding the rows reads the now stored thumbnail.
        mAdapter.notifyDataSetChanged();
    }

    private void showPlaylists(ArrayList<YoutubePlaylistItem> playlists) {
        mPlaylists = playlists;
        // Notified before expanding, so the list view knows the new group count when expandGroup
        // runs.
        mAdapter.notifyDataSetChanged();

        for (int i = 0; i < mPlaylists.size(); i++) {
            // Every playlist opens expanded, so its videos show without a tap.
            mListView.expandGroup(i);
        }

        mProgressBar.setVisibility(View.GONE);
        // The progress bar hides on any result. The no-data text shows only when the parsed list
        // is empty.
        mNoDataInfo.setVisibility(mPlaylists.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the stored thumbnail or, if it is not stored yet, starts its download.
     */
    private void setThumbnail(ImageView imageView, YoutubeVideoItem video) {
        String imgName = "yt_" + video.getVideoId() + ".jpg";
        Bitmap thumbnail = ImageLoader.getImageFromInternalStorage(mContext, imgName);

        // null clears what a recycled row showed before.
        imageView.setImageBitmap(thumbnail);
        // HashSet.add returns false for a name already present, so a row rebound while its
        // download runs starts no second one. A name stays in the set for the life of this
        // fragment.
        if (thumbnail == null && mRequestedThumbnails.add(imgName)) {
            new AsyncImageLoader(mContext, video.getThumbnail(), imgName, this).startDownload();
        }
    }

    private class PlaylistAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mPlaylists.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mPlaylists.get(groupPosition).getVideos().size();
        }

        @Override
        public YoutubePlaylistItem getGroup(int groupPosition) {
            return mPlaylists.get(groupPosition);
        }

        @Override
        public YoutubeVideoItem getChild(int groupPosition, int childPosition) {
            return mPlaylists.get(groupPosition).getVideos().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered. Its texts are set on
                // every call either way.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_youtube_playlist, parent, false);
            }
            YoutubePlaylistItem playlist = getGroup(groupPosition);

            ((TextView) convertView.findViewById(R.id.tv_youtube_playlist_title)).setText(playlist.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_youtube_playlist_description)).setText(playlist.getDescription());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_youtube_video, parent, false);
            }
            YoutubeVideoItem video = getChild(groupPosition, childPosition);

            ((TextView) convertView.findViewById(R.id.tv_youtube_video_title)).setText(video.getTitle());
            // publishedAt looks like "2015-03-01T12:00:00.000Z"; with the T replaced it starts in
            // the DTO format, the rest is ignored when parsing.
            ((TextView) convertView.findViewById(R.id.tv_youtube_video_date))
                    .setText(mDateFormatter.parseDTOtoAppFormat(video.getDate().replace('T', ' ')));
            ((TextView) convertView.findViewById(R.id.tv_youtube_video_description)).setText(video.getDescription());
            // The storage lookup runs on every bind of a video row.
            setThumbnail((ImageView) convertView.findViewById(R.id.iv_youtube_video_thumbnail), video);

            return convertView;
        }
    }
}
