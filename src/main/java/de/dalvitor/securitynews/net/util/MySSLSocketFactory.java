package de.dalvitor.securitynews.net.util;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The ad server is addressed by its IP and uses its own certificate, which neither matches the
 * host name nor chains to a trusted root.
 */
public class MySSLSocketFactory {

	/**
	 * Lets the given client accept any server certificate and host name. Only the ad client uses
	 * this, so all other connections keep the normal checks.
	 */
	public static void fixClient(AsyncHttpClient client) {
		client.setSSLSocketFactory(com.loopj.android.http.MySSLSocketFactory.getFixedSocketFactory());
	}
}
