package de.dalvitor.securitynews.net.handler.pagination;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import de.dalvitor.securitynews.constants.HttpConstants;
import de.dalvitor.securitynews.net.util.ServerUrl;
import de.dalvitor.securitynews.util.Logger;

import java.util.ArrayList;

/**
 * Abstract class, which handles pagination of requests.
 * 
 */
public abstract class PaginationDataHandler extends Handler implements HttpConstants {
    /**
     * Class specific Tag for {@link Logger}.
     */
    private static final String LOG_TAG = PaginationDataHandler.class.getSimpleName();

    /**
     * Only exactly -1 disables a limit. Other values are compared as they are, so a page limit of
     * 0 stops after the first page.
     */
    public static final int NO_PAGE_LIMIT = -1;
    public static final int NO_ITEM_LIMIT = -1;

    /**
     * These codes lie outside the HTTP status range and the negative error codes, so every other
     * what reaches the error branch.
     */
    private static final int MSG_TYPE_DATA = 5001;
    private static final int MSG_TYPE_NEXT_URL = 5002;
    private static final int MSG_TYPE_DONE = 5003;

    private Handler mPaginationResultHandler;
    private String mStartUrl;
    private int mPageLimit;
    private int mItemLimit;
    protected Context ctx;
    private String mCallerOrigin;

    /**
     * Counts pages whose data arrived, not requests sent.
     */
    private int mPageCalls = 0;
    /**
     * Items from all pages in arrival order. This same list, not a copy, is handed to the result
     * handler.
     */
    private ArrayList<Object> mData = new ArrayList<Object>();

    /**
     * Constructor, which captures a given handler for result-data transmission,
     * the root-url for data request and a value for the item-limit. If this
     * limit is set to {@link #NO_ITEM_LIMIT} the item limit won't be used.
     * 
     * @param ctx
     *            {@link Context} of the calling class
     * @param resultHandler
     *            {@link Handler} for result data transmission
     * @param startUrl
     *            {@link String} root-url for data request
     * @param itemLimit
     *            {@link Integer} value for the item-limit
     * @param pageLimit
     *            {@link Integer} value for the page-limit
     * @param callerOrigin
     *            {@link String} class name of the calling class for correct log
     *            information
     */
    public PaginationDataHandler(Context ctx, Handler resultHandler, String startUrl, int itemLimit, int pageLimit,
            String callerOrigin) {
        mPaginationResultHandler = resultHandler;
        mStartUrl = startUrl;
        mItemLimit = itemLimit;
        mPageLimit = pageLimit;
        this.ctx = ctx;
        mCallerOrigin = callerOrigin;
    }

    /**
     * mData and mPageCalls change only here, on this handler's thread. The send methods only post
     * messages, so response callbacks on other threads never touch them.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // For each page, the response handler sends the data before the next URL or done message
        // through this same queue, so a page is counted before the limits are checked.
        case MSG_TYPE_DATA:
            if (msg.obj != null) {
                ArrayList<?> receivedData = (ArrayList<?>) msg.obj;
                putData(receivedData);
                mPageCalls++;

                logInfo("(Seite " + mPageCalls + ") " + receivedData.size()
                        + " Item(s) wurden empfangen (Pagination-Durchlauf gesamt: " + mData.size() + ").");
            } else {
                logError("Es wurden keine Daten gesendet.");
            }
            break;
        case MSG_TYPE_NEXT_URL:
            if (msg.obj != null) {
                // Limits are checked only before fetching another page, so the total can overshoot
                // the item limit. With item limit 50 and 20 items per page, pages 1 to 3 are
                // fetched and 60 items are passed on.
                boolean isPageLimitNotExceeded = evaluateRequestBoundaries();
                if (isPageLimitNotExceeded) {
                    logInfo("Nächste Seite wird abgerufen...");
                    doRequest(ServerUrl.of((String) msg.obj));
                } else {
                    logInfo("Limits wurden erreicht: Seiten-Limit (" + mPageCalls + "/" + mPageLimit
                            + ") - Item-Limit (" + mItemLimit + "/" + mData.size() + ")");
                    workIsDone();
                }
            } else {
                logError("Es wurde keine Url gesendet.");
            }
            break;
        case MSG_TYPE_DONE:
            // Without a result handler, the collected data is never passed on.
            if (mPaginationResultHandler != null) {
                logInfo("Pagination erfolgreich beendet. Daten (" + mData.size() + ") werden an den nächsten Handler gesendet.");
                passData();
            }
            break;

        // Any other what is an error code (HTTP status or negative) and is forwarded unchanged. A
        // copy is sent because the Looper recycles msg after this method returns, and a message
        // still in use cannot be sent again.
        default:
            // Error Handling (HTTP_ERROR-Code)
            passError(Message.obtain(msg));
            break;
        }

        super.handleMessage(msg);
    }

    /**
     * Ensures, that the object is ready. Will be called by the class, which
     * owns the {@link PaginationDataHandler}.
     */
    public void start() {
        // The first page is always requested, whatever the limits.
        logInfo("Starte Pagination-Abruf... " + getLogMessageForLimits());
        doRequest(ServerUrl.of(mStartUrl));
    }

    /**
     * Method will be called from the own {@link PaginationHttpResponseHandler}.
     * Assists the {@link Message} pass with a received {@link ArrayList}.
     * 
     * @param data
     *            {@link ArrayList} parsed data from json string (pagination
     *            support!)
     */
    public void sendReceivedData(ArrayList<?> data) {
        // Safe to call from any thread; the message is handled on this handler's looper.
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_DATA;
        msg.obj = data;
        sendMessage(msg);
    }

    /**
     * Method will be called from the own {@link PaginationHttpResponseHandler}.
     * Assists the {@link Message} pass with the next url.
     * 
     * @param nextUrl
     *            {@link String} URL of next request
     */
    public void sendNextUrl(String nextUrl) {
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_NEXT_URL;
        msg.obj = nextUrl;
        sendMessage(msg);
    }

    /**
     * Method will be called from the own {@link PaginationHttpResponseHandler}.
     * Assists the {@link Message} pass, if all pages were requested.
     */
    public void workIsDone() {
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_DONE;
        sendMessage(msg);
    }

    /**
     * Method will be called from the own {@link PaginationHttpResponseHandler}.
     * 
     * @param errorCode
     *            {@link Integer} code of the error
     * @param errorMsg
     *            {@link String} error message
     */
    public void sendError(int errorCode, String errorMsg) {
        Message msg = Message.obtain();
        msg.what = errorCode;
        msg.obj = errorMsg;
        sendMessage(msg);
    }

    /**
     * Get the current called page.
     * 
     * @return the pageCalls
     */
    public int getCurrentPageCall() {
        return mPageCalls;
    }

    /**
     * Get the page limit.
     * 
     * @return the pageLimit
     */
    public int getPageLimit() {
        return mPageLimit;
    }

    /**
     * Method will be called to assist each parsed object to a central data
     * storage.
     * 
     * @param data
     *            {@link ArrayList} of generic data objects
     */
    private void putData(ArrayList<?> data) {
        mData.addAll(data);
    }

    /**
     * Method will be called to pass all gathered data to the next
     * {@link Handler}.
     */
    private void passData() {
        Message msg = Message.obtain();
        msg.what = HTTP_STATUS_CODE_OK;
        // Uses the 200 success code that the data handlers test for.
        msg.obj = mData;
        mPaginationResultHandler.sendMessage(msg);
    }

    /**
     * Method will be called, if an error occurs during processing the pages.
     * 
     * @param msg
     *            {@link Message} Http response handler message
     */
    private void passError(Message msg) {
        mPaginationResultHandler.sendMessage(msg);
    }

    /**
     * Method is responsible for checking, if request conditions are violated.
     * The page-size limit and also the item-limit will be checked at this
     * position.
     * 
     * @return {@link boolean} <code>true</code> if the limits aren't reached
     *         yet
     */
    private boolean evaluateRequestBoundaries() {
        // The clauses cover both limits unset, only an item limit, only a page limit, and both set
        // (then both must be below). With page limit 3 and no item limit, after page 3 the test 3
        // < 3 fails, so exactly three pages are fetched.
        return ((mPageLimit == NO_PAGE_LIMIT && mItemLimit == NO_ITEM_LIMIT)
                || (mPageLimit == NO_PAGE_LIMIT && (mData.size() < mItemLimit))
                || (mItemLimit == NO_ITEM_LIMIT && (mPageCalls < mPageLimit)) 
                || ((mData.size() < mItemLimit) && (mPageCalls < mPageLimit)));
    }

    /**
     * Will be called to get a log message, if limits are set.
     * 
     * @return {@link String} log message with current limits
     */
    private String getLogMessageForLimits() {
        // With only a page limit of 3 this gives "(Page-Limit: 3 / Item-Limit: keins)".
        String msg = "(Page-Limit: ";
        msg += mPageLimit == NO_PAGE_LIMIT ? "keins" : mPageLimit;
        msg += " / Item-Limit: ";
        msg += mItemLimit == NO_ITEM_LIMIT ? "keins" : mItemLimit;
        msg += ")";

        return msg;
    }

    /**
     * Logs an information message to {@link Logger} with a static log tag.
     * 
     * @param msg
     *            {@link String} log message
     */
    private void logInfo(String msg) {
        Logger.i(LOG_TAG, "[" + mCallerOrigin + "] " + msg);
    }

    /**
     * Logs an erro message to {@link Logger} with a static log tag.
     * 
     * @param msg
     *            {@link String} log message
     */
    private void logError(String msg) {
        Logger.e(LOG_TAG, "[" + mCallerOrigin + "] " + msg);
    }

    /**
     * Will be called to execute the request.
     * 
     * @param url
     *            {@link String} url to the requested data
     */
    public abstract void doRequest(final String url);
}
