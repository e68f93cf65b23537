/*
 * Keys for result intent extras: an error code, an error message and a received count.
 */
package de.dalvitor.securitynews.net;

public interface ResourceResultIntent {

	public static final String INTENT_EXTRA_ERROR_CODE = "errorCode";
	public static final String INTENT_EXTRA_ERROR_MSG = "errorMsg";
	public static final String INTENT_EXTRA_RECEIVED_COUNT = "receivedCount";
}
