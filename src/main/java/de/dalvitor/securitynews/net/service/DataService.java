/*
 * Receives work as intents whose "action" extra names a server request, and starts that request as
 * a Runnable on a new thread. IntentService delivers the intents one at a time on its worker
 * thread. onHandleIntent only picks the request class from the action string and returns, so
 * several requests can run at once. onCreate stores the service as the context handed to each
 * request. Requests that read their parameters from extras also receive the intent itself. The
 * public constants give callers the extra and parameter keys and the server base URLs.
 */
package de.dalvitor.securitynews.net.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.request.ad.AdvertisingGetRequest;
import de.dalvitor.securitynews.net.request.ampel.SchwachstellenampelGetRequest;
import de.dalvitor.securitynews.net.request.barometer.BarometerGetAllRequest;
import de.dalvitor.securitynews.net.request.botschafter.BotschafterGetForZipcodeRequest;
import de.dalvitor.securitynews.net.request.channelprovider.ChannelProviderNewsGetAllRequest;
import de.dalvitor.securitynews.net.request.channelprovider.ProviderGetAllRequest;
import de.dalvitor.securitynews.net.request.channelprovider.TagGetAllRequest;
import de.dalvitor.securitynews.net.request.news.NewsGetByCatRequest;
import de.dalvitor.securitynews.net.request.observer.ClientAddRequest;
import de.dalvitor.securitynews.net.request.observer.ClientGetAllRequest;
import de.dalvitor.securitynews.net.request.observer.ClientGetLatestScanRequest;
import de.dalvitor.securitynews.net.request.observer.ClientRefreshScanRequest;
import de.dalvitor.securitynews.net.request.observer.ClientRemoveRequest;
import de.dalvitor.securitynews.net.request.observer.ClientRenameRequest;
import de.dalvitor.securitynews.net.request.observer.DeviceRegisterRequest;
import de.dalvitor.securitynews.net.request.observer.DeviceRemoveRequest;
import de.dalvitor.securitynews.net.request.observer.GroupAddRequest;
import de.dalvitor.securitynews.net.request.observer.GroupGetAllRequest;
import de.dalvitor.securitynews.net.request.observer.GroupRemoveRequest;
import de.dalvitor.securitynews.net.request.observer.GroupRenameRequest;
import de.dalvitor.securitynews.net.request.observer.ScanGetAllLatestRequest;
import de.dalvitor.securitynews.util.Logger;

/**
 * Also implements HttpConstants, whose members are therefore usable here without qualification.
 */
public class DataService extends IntentService
        implements HttpConstants {

    // --------------------------------------------------------------------
    // C L A S S _ C O N S T A N T S (public)
    // --------------------------------------------------------------------

    private static final String LOG_TAG = DataService.class.getSimpleName();

    // Intent Extra
    public static final String EXTRA_ACTION = "action";

    public static final int NOTIFICATION_ID = 1;

    // Get- / Post Param
    /**
     * Schlüssel für die RegisterID als GET/POST Parameter
     */
    public static final String PARAM_REG_ID = "reg_id";
    /**
     * Schlüssel für die App Version als GET/POST Parameter
     */
    public static final String PARAM_APP_VERSION = "app_version";
    /**
     * Schlüssel für den Absender als GET/POST Parameter
     */
    public static final String PARAM_ORIGIN = "origin";
    /**
     * Schlüssel für die Action als GET/POST Parameter
     */
    public static final String PARAM_ACTION = "action";

    // --------------------------------------------------------------------
    // C L A S S _ M E M B E R S (public)
    // --------------------------------------------------------------------
    public static final String BASE_URL_MARKTPLATZ = "https://www.newsportal.example/";
    /**
     * Base-URL des neuen ISIK Servers
     */
    public static final String BASE_URL_NEU = "https://www.newsportal.example/isik/";
    /**
     * Base-URL des alten ISIK Servers (Barometer Adapter)
     */
    public static final String BASE_URL_ALT = "https://www.newsportal.example/barometer12/clients/android/1/barometer-android/www/";

    // data
    public static final String URL_MITS_BOTSCHAFTER = "https://www.newsportal.example/index.php?id=691&tx_ishandwerk_botschafter[plz]=";
    /**
     * Ends with a slash, so an image file name can be concatenated directly.
     */
    public static final String URL_MITS_BOTSCHAFTER_IMAGES = "https://www.newsportal.example/uploads/tx_ishandwerk/";

    // --------------------------------------------------------------------
    // M E M B E R S (private)
    // --------------------------------------------------------------------

    private Context mContext;

    // --------------------------------------------------------------------
    // Konstruktoren
    // --------------------------------------------------------------------

    public DataService() {
        // The name given to IntentService labels its worker thread.
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(LOG_TAG);
        // Set once the service is created and handed to every request started in onHandleIntent; a
        // request can still hold it on its own thread after onDestroy.
        mContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService calls onDestroy once its queue is empty, which can happen as soon as the
        // last onHandleIntent returns, independent of the threads started there.
        Logger.i(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The action decides the branch; equals makes the match exact and case-sensitive.
        String action = intent.getStringExtra(EXTRA_ACTION);

        // A string that matches none of the 21 branches falls through without starting a thread or
        // logging anything.
        if (action.equals("newsGetItems")) {
            // Each branch wraps the request in its own Thread and starts it without keeping the
            // reference, so nothing here waits for it or sees its result.
            final Thread thread = new Thread(new NewsGetByCatRequest(mContext, intent));
            thread.start();
        } else if (action.equals("getBarometers")) {
            final Thread thread = new Thread(new BarometerGetAllRequest(mContext, intent));
            thread.start();
        } else if (action.equals("adsGetAllItems")) {
            final Thread thread = new Thread(new AdvertisingGetRequest(mContext, intent));
            thread.start();
        } else if (action.equals("schwachstellenampelGetAllItems")) {
            // Same string as SchwachstellenampelResource.ACTION_GET_SCHWACHSTELLENAMPELN, which
            // buildSchwachstellenampelIntent puts into the action extra together with the
            // lastModified extra this request receives through the intent.
            final Thread thread = new Thread(new SchwachstellenampelGetRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerAddClient")) {
            final Thread thread = new Thread(new ClientAddRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerRemoveClient")) {
            final Thread thread = new Thread(new ClientRemoveRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerRenameClient")) {
            final Thread thread = new Thread(new ClientRenameRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerGetClients")) {
            // This request, and those for latest scans, device removal, providers and tags, is
            // built from the context only, so the extras of its intent are not passed on.
            final Thread thread = new Thread(new ClientGetAllRequest(mContext));
            thread.start();
        } else if (action.equals("observerAddGroup")) {
            final Thread thread = new Thread(new GroupAddRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerRemoveGroup")) {
            final Thread thread = new Thread(new GroupRemoveRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerRenameGroup")) {
            final Thread thread = new Thread(new GroupRenameRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerGetGroups")) {
            final Thread thread = new Thread(new GroupGetAllRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerAddDevice")) {
            final Thread thread = new Thread(new DeviceRegisterRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerGetScanResult")) {
            final Thread thread = new Thread(new ClientGetLatestScanRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerGetLatestScans")) {
            final Thread thread = new Thread(new ScanGetAllLatestRequest(mContext));
            thread.start();
        } else if (action.equals("observerClientReadyForData")) {
            final Thread thread = new Thread(new ClientRefreshScanRequest(mContext, intent));
            thread.start();
        } else if (action.equals("observerRemoveDevice")) {
            final Thread thread = new Thread(new DeviceRemoveRequest(mContext));
            thread.start();
        } else if (action.equals("actionGetNews")) {
            // The actionGet… strings follow a different naming scheme from the observer ones;
            // callers have to send them exactly as written here.
            final Thread thread = new Thread(new ChannelProviderNewsGetAllRequest(mContext, intent));
            thread.start();
        } else if (action.equals("actionGetProvider")) {
            final Thread thread = new Thread(new ProviderGetAllRequest(mContext));
            thread.start();
        } else if (action.equals("actionGetTags")) {
            final Thread thread = new Thread(new TagGetAllRequest(mContext));
            thread.start();
        } else if (action.equals("actionGetBotschafterForPlz")) {
            // The intent is handed over whole; the request itself reads the zipcode from its
            // extras.
            final Thread thread = new Thread(new BotschafterGetForZipcodeRequest(mContext, intent));
            thread.start();
        }
    }
}
