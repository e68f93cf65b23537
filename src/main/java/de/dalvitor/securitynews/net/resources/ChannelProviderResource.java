/*
 * Loads channel-provider news, providers and tags from paginated REST endpoints under one base
 * URL. Each fetch method builds a PaginationDataHandler subclass whose doRequest sends a GET for a
 * page URL through a shared static client. Its response handler parses that page into an ArrayList
 * of DTOs for the pagination base. On its last page, the news handler reads a tags-modified
 * timestamp and starts provider and tag updates when ChanProvPrefManager reports that it is stale;
 * the tag handler stores the tags' modified timestamp from a page. A static ConnectionObserver
 * with three job ids lets the static request methods avoid starting services while jobs are
 * running.
 */
package de.dalvitor.securitynews.net.resources;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import de.dalvitor.securitynews.dto.ChannelProviderDTO;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.TagDTO;
import de.dalvitor.securitynews.manager.ChanProvPrefManager;
import de.dalvitor.securitynews.net.handler.data.ChannelProviderDataHandler;
import de.dalvitor.securitynews.net.handler.pagination.PaginationDataHandler;
import de.dalvitor.securitynews.net.handler.pagination.PaginationHttpResponseHandler;
import de.dalvitor.securitynews.net.intent.ChannelProviderResourceIntent;
import de.dalvitor.securitynews.net.util.ConnectionObserver;
import de.dalvitor.securitynews.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelProviderResource {

    /**
     * Page count used for the very first news fetch, when startTs is 0.
     */
    private static final int PAGE_LIMIT_NEWS = 1;

    private static final String PATH_PROVIDER = "provider/";
    private static final String PATH_TAGS = "tags/";
    private static final String PATH_NEWS = "news/";
    private static final String PATH_CHANNEL_PROVIDER = "kanaele/";
    /**
     * Every endpoint is this base plus one of the paths above, for example base + "news/".
     */
    private static final String CHANNEL_PROVIDER_URL = "https://www.portal.example/isik/"
	    + PATH_CHANNEL_PROVIDER;

    private static final String LOG_TAG = ChannelProviderResource.class
	    .getSimpleName();

    private static AsyncHttpClient sClient;

    private static ObjectMapper sMapper = new ObjectMapper();

    private static ConnectionObserver sConnectionObserver;
    /**
     * Assigned in the static block in the order provider, tags, news; the actual values come from
     * createJob.
     */
    public static final int CONNECTION_ID_PROVIDER;
    public static final int CONNECTION_ID_TAGS;
    public static final int CONNECTION_ID_NEWS;

    static {
	sClient = new AsyncHttpClient();
	sMapper.configure(
		DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
		false);
	// Created before the job ids are requested, so all three ids belong to this observer instance.
	sConnectionObserver = new ConnectionObserver();
	CONNECTION_ID_PROVIDER = sConnectionObserver.createJob();
	CONNECTION_ID_TAGS = sConnectionObserver.createJob();
	CONNECTION_ID_NEWS = sConnectionObserver.createJob();
    }

    private Context mContext;

    public ChannelProviderResource(Context ctx) {
	mContext = ctx;
    }

    public void getNews(int startTs, ChannelProviderDataHandler resultHandler) {
	Logger.i(LOG_TAG, "Rufe Channel Provider News mit Timestamp " + startTs
		+ " ab...");

	int pageLimit = PaginationDataHandler.NO_PAGE_LIMIT;

	// beim ersten Abruf nur eine Seite holen, sonst alle Seiten.
	if (startTs == 0) {
	    pageLimit = PAGE_LIMIT_NEWS;
	} else {
	    pageLimit = PaginationDataHandler.NO_PAGE_LIMIT;
	}

	// Timestamp um eins erhöhen, damit nur neuere Items geholt werden
	startTs += 1;
	// The raised value is what gets sent, so a stored 500 goes out as modified=501 and 0 goes out
	// as 1.
	NewsPaginationHandler nHandler = new NewsPaginationHandler(mContext,
		resultHandler, CHANNEL_PROVIDER_URL + PATH_NEWS, PaginationDataHandler.NO_ITEM_LIMIT, pageLimit,
		startTs);
	// start comes from PaginationDataHandler; doRequest below issues the GET for each URL it is
	// given.
	nHandler.start();
    }

    /**
     * Providers and tags are fetched with neither an item limit nor a page limit.
     */
    public void getProvider(ChannelProviderDataHandler resultHandler) {
	ProviderPaginationHandler pHandler = new ProviderPaginationHandler(mContext,
		resultHandler, CHANNEL_PROVIDER_URL + PATH_PROVIDER, PaginationDataHandler.NO_ITEM_LIMIT, PaginationDataHandler.NO_PAGE_LIMIT);
	pHandler.start();
    }

    public void getTags(ChannelProviderDataHandler resultHandler) {
	TagPaginationHandler tHandler = new TagPaginationHandler(mContext,
		resultHandler, CHANNEL_PROVIDER_URL + PATH_TAGS, PaginationDataHandler.NO_ITEM_LIMIT, PaginationDataHandler.NO_PAGE_LIMIT);
	tHandler.start();
    }

    public static void requestChannelProviderNews(Context ctx,
	    int latestNewsTs, String origin) {
	// If any observed job is still processing, nothing is started and only a warning is logged.
	if (!ChannelProviderResource.getConnectionObserver().jobsProcessing()) {
	    Logger.i(LOG_TAG, "Starting Requests for ChannelProvider...");
	    ctx.startService(ChannelProviderResourceIntent
		    .buildGetChannelProviderNewsIntent(ctx, latestNewsTs, false));
	} else {
	    Logger.w(LOG_TAG, "Requests for ChannelProvider are still processing...");
	}
    }

    public static void requestChannelProviderData(Context ctx, String origin) {
    	// Zustand 1: News-Abruf läuft noch
    	if(getConnectionObserver().getJobState(CONNECTION_ID_NEWS) != ConnectionObserver.JOB_PROCESSING){
		    Logger.i(LOG_TAG, "Starting Requests for Provider and Tags...");
		    ctx.startService(ChannelProviderResourceIntent
			    .buildGetChannelProviderIntent(ctx));
		    ctx.startService(ChannelProviderResourceIntent
			    .buildGetTagsIntnet(ctx));
		}else{
			Logger.w(LOG_TAG, "Request for ChannelProvider is still processing...");
		}
    }

    /**
     * Lazily creates an observer if none exists; the static block has already set one, so the same
     * instance is returned.
     */
    public static ConnectionObserver getConnectionObserver() {
	if (sConnectionObserver == null) {
	    sConnectionObserver = new ConnectionObserver();
	}
	return sConnectionObserver;
    }

    /**
     * 
     * Klasse NewsPaginationHandler<br />
     * <br />
     * verwaltet den Abruf paginierter News
     * 
     * 
     */
    private static class NewsPaginationHandler extends PaginationDataHandler {
	/**
	 * Already raised by one in getNews.
	 */
	private int startTs;

	public NewsPaginationHandler(Context ctx,
		Handler paginationResultHandler, String startUrl, int itemLimit,
		int pageLimit, int startTs) {
	    super(ctx, paginationResultHandler, startUrl, itemLimit, pageLimit,
		    LOG_TAG + " News");
	    this.startTs = startTs;
	}

	@Override
	public void doRequest(String url) {
	    RequestParams params = new RequestParams();
	    // Every page request of this handler repeats the same modified parameter.
	    params.add("modified",
		    Integer.toString(startTs));

	    sClient.get(url, params, getResponseHandler());

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private PaginationHttpResponseHandler getResponseHandler() {
	    return new PaginationHttpResponseHandler(this) {

		@Override
		public ArrayList<?> processReceivedData(String data)
			throws JsonParseException, JsonMappingException,
			JSONException, IOException {
		    ChannelProviderNewsDTO[] parsedNews = sMapper.readValue(
			    data, ChannelProviderNewsDTO[].class);
		    // Copied into a mutable ArrayList, because Arrays.asList returns a fixed-size list.
		    return new ArrayList(Arrays.asList(parsedNews));
		}

		@Override
		public void onSuccess(String content) {

		    try {
			JSONObject o = new JSONObject(content);
			// A page is last if the next key equals PAGINATION_FINISH, or if a limit is set and
			// this is its final call. For example, with pageLimit 1 and getCurrentPageCall 0, 1 -
			// 1 == 0 holds. With NO_PAGE_LIMIT only the next key decides.
			boolean lastPage = (o.getString(JSON_KEY_NEXT).equals(PAGINATION_FINISH) || 
					(NewsPaginationHandler.this.getPageLimit() != PaginationDataHandler.NO_PAGE_LIMIT && (NewsPaginationHandler.this.getPageLimit() - 1) == NewsPaginationHandler.this.getCurrentPageCall()) ? true
					: false);
			if (lastPage) {
			    // bei der letzten Seite noch auf die Timestamps der
			    // Tags und Provider prüfen
			    Logger.i(LOG_TAG,
				    "Aktualität der Provider und Tags wird geprüft...");
			    // getInt throws when the key is missing; the catch below swallows this, so the
			    // timestamp check is simply skipped.
			    int tStamp = o.getInt(JSON_KEY_DATE_TAGS_MODIFIED);
			    checkTimestampForUpdate(tStamp);
			}
		    } catch (Exception e) {
			// ob auf Tags und Provider geprüft wird oder nicht:
			// Fehler ist egal
		    }
		    // Runs whether or not the timestamp check worked, so page processing always continues.
		    super.onSuccess(content);
		}

		private void checkTimestampForUpdate(int tstamp) {
		    ChanProvPrefManager prefManager = new ChanProvPrefManager(
			    NewsPaginationHandler.this.ctx);
		    // ChanProvPrefManager decides whether the tags are stale; if they are, both the
		    // provider and the tag services are started.
		    if (!prefManager.tagsUpToDate(tstamp)) {
			Logger.w(LOG_TAG, "Provider und Tags sind out-of-date ("+tstamp+"). Starte Update...");
			// starte update für provider und tags
			NewsPaginationHandler.this.ctx.startService(ChannelProviderResourceIntent.buildGetChannelProviderIntent(NewsPaginationHandler.this.ctx));
			NewsPaginationHandler.this.ctx.startService(ChannelProviderResourceIntent.buildGetTagsIntnet(NewsPaginationHandler.this.ctx));
		    }else{
		    	Logger.i(LOG_TAG, "Provider und Tags sind up-to-date!");
		    }
		}
	    };
	}
    }

    private static class TagPaginationHandler extends PaginationDataHandler {
	/**
	 * Stores the timestamp once per handler instance; it is set only after a successful store, so
	 * a failure is retried on the next page.
	 */
	private boolean timestampStored = false;

	public TagPaginationHandler(Context ctx,
		Handler paginationResultHandler, String startUrl, int itemLimit,
		int pageLimit) {
	    super(ctx, paginationResultHandler, startUrl, itemLimit, pageLimit,
		    LOG_TAG + " Tags");
	}

	@Override
	public void doRequest(String url) {
	    PaginationHttpResponseHandler rHandler = new PaginationHttpResponseHandler(
		    this) {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public ArrayList<?> processReceivedData(String data)
			throws JsonParseException, JsonMappingException,
			JSONException, IOException {
		    return new ArrayList(Arrays.asList(sMapper.readValue(data,
			    TagDTO[].class)));
		}

		@Override
		public void onSuccess(String content) {
		    if (!TagPaginationHandler.this.timestampStored) {
			try {
			    JSONObject o = new JSONObject(content);
			    int timestamp = o.getInt(JSON_KEY_DATE_MODIFIED);
			    // Saved for the later staleness check that the news handler makes through
			    // tagsUpToDate.
			    new ChanProvPrefManager(TagPaginationHandler.this.ctx)
				    .setTimestampForTags(timestamp);
			    TagPaginationHandler.this.timestampStored = true;
			} catch (Exception e) {
			    Logger.e(LOG_TAG,
				    "Fehler beim Verarbeiten des Timestamps der Tags: "
					    + e.getMessage());
			}
		    }
		    super.onSuccess(content);
		}
	    };

	    // Unlike the news requests, the tag and provider requests send no query parameters beyond
	    // the page URL.
	    sClient.get(url, rHandler);
	}
    }

    private static class ProviderPaginationHandler extends PaginationDataHandler {
	public ProviderPaginationHandler(Context ctx,
		Handler paginationResultHandler, String startUrl, int itemLimit,
		int pageLimit) {
	    super(ctx, paginationResultHandler, startUrl, itemLimit, pageLimit,
		    LOG_TAG + " Provider");
	}

	@Override
	public void doRequest(String url) {
	    PaginationHttpResponseHandler rHandler = new PaginationHttpResponseHandler(
		    this) {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public ArrayList<?> processReceivedData(String data)
			throws JsonParseException, JsonMappingException,
			JSONException, IOException {
		    ChannelProviderDTO[] cProvider = sMapper.readValue(data,
			    ChannelProviderDTO[].class);
		    return new ArrayList(Arrays.asList(cProvider));
		}
	    };

	    sClient.get(url, rHandler);
	}
    }

}
