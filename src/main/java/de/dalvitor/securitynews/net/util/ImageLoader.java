package de.dalvitor.securitynews.net.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.dalvitor.securitynews.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementiert die Funktionalität, um ein Bild von einem URL lokal zu speichern.
 *
 */
public class ImageLoader {
	
	private static final String LOG_TAG = ImageLoader.class.getSimpleName();
	
	private String mImgUrl;
	private String mImgName;
	private String mDir;
	private Context mContext;
	
	/**
	 * Shared by all instances and keyed by image name, not URL.
	 */
	private static Set<String>	sActiveDownloads = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Erstellt einen neuen ImageLoader fuer den uebergebenen Context, mit dem angegebenen
	 * Bildnamen, vom uebergebenen Url und optional mit einem eigenen Verzeichnis.
	 */
	public ImageLoader(Context ctx, String imgUrl, String imgName, String dir) {
		mImgUrl = imgUrl;
		mContext = ctx;
		mImgName = imgName;
		mDir = dir;
	}
	
	/**
	 * Laed das Image vom uebergebenen URL herunter, sofern es nicht bereits in
	 * sActiveDownloads als aktiver Download gefuehrt wird.
	 * 
	 * Warning: Dies ist ein blockierender Aufruf
	 */
	public boolean downloadAndStoreImage() {
		boolean isStored = false;
		
		if (!isDownloadProcessing()) {
			Logger.i(LOG_TAG, "Lade Image f\u00fcr " + mImgName + " herunter...");

			try {
				URL serverUrl = new URL(ServerUrl.of(mImgUrl));
				
				HttpURLConnection httpCon = (HttpURLConnection) serverUrl.openConnection();
				httpCon.setDoInput(true);
				httpCon.connect();
				
				// getContentLength is -1 when the server sends no length, so such responses are
				// treated like empty ones and nothing is stored.
				if (httpCon.getContentLength() > 0) {
					Logger.i(LOG_TAG, "Download f\u00fcr \"" + mImgName + "\" erfolgreich.");
					
					InputStream iStr = httpCon.getInputStream();
					BufferedInputStream bufIStr = new BufferedInputStream(iStr);
					
					isStored = saveImageToInternalStorage(bufIStr, httpCon.getContentLength());
				} else {
					Logger.i(LOG_TAG, "F\u00fcr \"" + mImgName + "\" wurden keine Daten empfangen");
				}
				httpCon.disconnect();
			} catch (IOException e) {
				Logger.e(LOG_TAG, e.getMessage());
			}
			sActiveDownloads.remove(mImgName);
		} else {
			Logger.i(LOG_TAG, "Download f\u00fcr \"" + mImgName + "\" mit " + mImgUrl + " l\u00e4uft...");
		}
		
		return isStored;
	}
	
	/**
	 * Prüft, ob der Download fuer das Bild bereits aktiv ist, und fuehrt ihn sonst als aktiv.
	 */
	private boolean isDownloadProcessing() {
		boolean isProcessing = false;
		
		if (sActiveDownloads != null && !sActiveDownloads.add(mImgName)) {
			isProcessing = true;
		} 
		
		return isProcessing;
	}
	
	/**
	 * Speichert das heruntergeladene Bild aus dem BufferedInputStream in eine
	 * Datei im internen Speicher.
	 * 
	 * @param bufIStr Daten des empfangenen Bildes
	 * @param contentLength Groesse des zu speichernden Bildes
	 * 
	 * @return true wenn es geklappt hat sonst false
	 */
	private boolean saveImageToInternalStorage(BufferedInputStream bufIStr, int contentLength) {
		boolean isDataStored = false;
		
		try {
			// contentLength is always > 0 here. The buffer is capped at 8096 bytes, so a 3000-byte
			// image gets a 3000-byte buffer and a 50000-byte image gets 8096.
			byte puffer[] = new byte[Math.min(8096, contentLength)];
			
			FileOutputStream fs = null;
			
			// Wenn anderer pfad gesetzt, dann Datei dort speichern
			if (mDir != null && !mDir.isEmpty()) {
				// getDir creates the private directory if it does not exist yet.
				File dir = mContext.getDir(mDir, Context.MODE_PRIVATE);
				File createdFile = new File(dir.getAbsolutePath(), mImgName);
				fs = new FileOutputStream(createdFile);
			} else {
				// Ansonsten im Standardverzeichnis des Packages speichern
				fs = mContext.openFileOutput(mImgName, Context.MODE_PRIVATE);
			}
			
			
			BufferedOutputStream bufFS = new BufferedOutputStream(fs);
			
			try {
				int eingelesen = 0;
				while ((eingelesen = bufIStr.read(puffer)) != -1) {
					bufFS.write(puffer, 0, eingelesen);
				}
			} finally {
				bufIStr.close();
				bufFS.close();
			}
			
			// Only reached when copying and closing both succeeded. Any exception leaves the
			// result false.
			isDataStored = true;
			Logger.i(LOG_TAG, "Image " + mImgName + " gespeichert.");
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
		} 
		
		return isDataStored;
	}
	
	/**
	 * Liefert das Bild im internen Speicher mit dem uebergebenen Namen zurueck.
	 * Ist die Bilddatei nicht vorhanden, so wird null zurueck gegeben.
	 */
	public static Bitmap getImageFromInternalStorage(Context ctx, String name) {
		Bitmap bitmap = null;
		
		// Looks only in the default files directory, so images saved with a custom dir are not
		// found here.
		File filePath = ctx.getFileStreamPath(name);
		File imgFile = new File(filePath.toString());
		
		if (imgFile.exists()) {
			// decodeFile returns null if the file cannot be decoded, so a null result is possible
			// even when the file exists.
			bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			
			Logger.i(LOG_TAG, "Image \"" + name + "\" gefunden!");
		} else {
			Logger.e(LOG_TAG, "No image found for name \"" + name + "\"");
		}
		
		return bitmap;
	}
	
	/**
	 * Loescht die Bilddatei mit dem uebergebenen Namen aus dem internen Speicher.
	 */
	public static boolean removeImageFromInternalStorage(Context ctx, String fileName) {
		boolean isRemoved = false;
		
		File path = ctx.getFilesDir();
		// Like getImageFromInternalStorage, only the default files directory is used. Returns
		// false if the file does not exist.
		File file = new File(path, fileName);
		isRemoved = file.delete();
		Logger.i(LOG_TAG, "Datei \"" + fileName + "\" wurde " + (isRemoved ? "" : "nicht ") + "gel\u00f6scht.");
		
		return isRemoved;
	}
}
