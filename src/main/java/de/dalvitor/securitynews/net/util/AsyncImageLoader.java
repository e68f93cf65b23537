/*
 * Runs a blocking ImageLoader download on an AsyncTask background thread and, back on the main
 * thread, logs the outcome and tells an optional listener when the image was stored.
 */
package de.dalvitor.securitynews.net.util;

import android.content.Context;
import android.os.AsyncTask;

import de.dalvitor.securitynews.util.Logger;

public class AsyncImageLoader extends AsyncTask<Void, Void, Boolean> {

	private static final String LOG_TAG = AsyncImageLoader.class.getSimpleName();
	
	private Context mContext;
	private String mImgUrl;
	private String mImgName;
	
	private ImageLoaderListener mListener;
	
	public AsyncImageLoader(Context ctx, String imgUrl, String imgName, ImageLoaderListener listener) {
		mImgUrl = imgUrl;
		mContext = ctx;
		mImgName = imgName;
		mListener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// The null directory makes ImageLoader write into the app's default internal file storage.
		ImageLoader imageLoader = new ImageLoader(	mContext,
													mImgUrl,
													mImgName,
													null);
		return imageLoader.downloadAndStoreImage();
	}
	
	@Override
	protected void onPostExecute(Boolean loadingCompleted) {
		super.onPostExecute(loadingCompleted);
		
		Logger.i(LOG_TAG, (loadingCompleted ? "" : "Kein ") + "Image mit \"" + mImgName + "\" empfangen!");
		
		// The listener hears only of stored images; a failed download, or one skipped because the
		// same name is already loading, only logs.
		if (loadingCompleted && mListener != null) 
			mListener.onImageDownloadFinished();
	}
	
	/**
	 * Startet den Download im Hintergrund.
	 */
	public void startDownload() {
		// An AsyncTask runs once, so each download needs a new instance.
		this.execute();
	}
	
	public interface ImageLoaderListener {
		void onImageDownloadFinished();
	}
}
