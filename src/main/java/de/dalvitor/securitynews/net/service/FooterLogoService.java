/*
 * Handles logo work selected by the intent action. One action starts a request that refreshes the
 * logo data, the other downloads one image into the logo directory. Each job runs on its own
 * thread, so onHandleIntent returns right away. After each download the image's name is removed
 * from LogoManager's pending list. Once a successful download leaves that list empty, the
 * manager's cache is unlocked and reinitialised.
 */
package de.dalvitor.securitynews.net.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.manager.LogoManager;
import de.dalvitor.securitynews.net.request.logo.LogoUpdateDataRequest;
import de.dalvitor.securitynews.net.resources.LogoResource;
import de.dalvitor.securitynews.net.util.ImageLoader;
import de.dalvitor.securitynews.util.Logger;

public class FooterLogoService extends IntentService implements HttpConstants {

    // --------------------------------------------------------------------
    // C L A S S _ C O N S T A N T S (public)
    // --------------------------------------------------------------------

    public static final String LOGO_JSON = "https://www.newsportal.example/fileadmin/sn/logos/logo.json";

    // --------------------------------------------------------------------
    // C L A S S _ C O N S T A N T S (private)
    // --------------------------------------------------------------------

    private static final String LOG_TAG = FooterLogoService.class.getSimpleName();

    // --------------------------------------------------------------------
    // M E M B E R S (private)
    // --------------------------------------------------------------------

    private Context mContext;

    // --------------------------------------------------------------------
    // Konstruktoren
    // --------------------------------------------------------------------

    public FooterLogoService() {
        super(LOG_TAG);
        // The service object itself serves as the context for the request and download threads; it
        // is assigned in the constructor, before the service is attached to its base context.
        mContext = this;
    }

    // --------------------------------------------------------------------
    // IntentService
    // --------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {

        // Unlike DataService, the job is chosen by the intent's action, not by an extra; any other
        // action does nothing.
        String action = intent.getAction();

        if (action.equals(LogoResource.ACTION_UPDATE_JSON)) {
            updateLogoJson(intent);
        } else if (action.equals(LogoResource.ACTION_DOWNLOAD_LOGO)) {
            downloadLogo(intent);
        }
    }

    // --------------------------------------------------------------------
    // M E T H O D S      (private)
    // --------------------------------------------------------------------

    private void updateLogoJson(Intent intent) {
        final Thread thread = new Thread(new LogoUpdateDataRequest(mContext, intent));
        thread.start();
    }

    private void downloadLogo(Intent intent) {

        final String imgUrl = intent.getStringExtra(LogoResource.INTENT_EXTRA_IMG_URL);
        // Both extras are read here on the worker thread; they are checked for null only inside
        // the new thread.
        final String imgName = intent.getStringExtra(LogoResource.INTENT_EXTRA_IMG_NAME);

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (imgUrl != null && imgName != null) {

                    // The image is stored under imgName in LogoManager.LOGO_DIR; the same name is
                    // the key removed from the pending list below.
                    ImageLoader imageLoader = new ImageLoader(mContext, imgUrl, imgName, LogoManager.LOGO_DIR);
                    LogoManager lm = LogoManager.getManager(mContext);
                    boolean downloadSuccess = imageLoader.downloadAndStoreImage();
                    // wenn ein Download bearbeitet wurde, wird gelöscht, egal ob erfolgreich oder nicht
                    lm.removePendingDownload(imgName);

                    // Only a successful download can trigger init. Example: with two pending, a
                    // success leaves one, so nothing happens; if the second then fails, the count
                    // reaches zero but init is not called from here.
                    if (downloadSuccess) {
                        if ((lm.getPendingDownloadCount()) == 0) {
                            lm.unlockCacheInit();
                            lm.init(false, false);
                        }
                    }

                } else {
                    // With the URL or name missing nothing is downloaded and no pending entry is
                    // removed.
                    Logger.e(LOG_TAG, "Download konnte nicht gestartet werden. Daten unvollständig.");
                }
            }
        }).start();
    }
}
