package de.dalvitor.securitynews.net.util;

/**
 * Points the app's server requests at another server, e.g. the local backend stand-in. When the
 * system property "securitynews.server" is set (e.g. http://127.0.0.1:8080), scheme, host and port
 * of a URL are replaced by it and path and query are kept. Unset, every URL stays as written.
 */
public class ServerUrl {

	public static String of(String url) {
		String base = System.getProperty("securitynews.server");
		int hostStart = (url == null) ? -1 : url.indexOf("://");
		if (base == null || base.isEmpty() || hostStart < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		return base.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
	}
}
