package de.dalvitor.securitynews.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dto.ChannelProviderNewsDTO;
import de.dalvitor.securitynews.dto.NewsDTO;
import de.dalvitor.securitynews.model.News;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class Utilities {
	/**
	 * *** LogLevel ***
	 */
	public static final int		LOGLEVEL				= 0;
	/**
	 * These flags gate the log* methods below; while all four are false, those methods write
	 * nothing.
	 */
	public static final boolean	DEBUG					= false;
	public static final boolean	INFO					= false;
	public static final boolean	WARN					= false;
	public static final boolean	ERROR					= false;
	/**
	 * Default separator for implode and explode; the two must agree so a string built by one can
	 * be read back by the other.
	 */
	public static final char	DELIMITER				= ';';
	/** Used in the action bar to generate space between logo and text */
	public static final String	ACTION_BAR_TITLE_SPACE	= "  ";

	/** A "magic" error code that can be used to detect and handle errors */
	public static final int		MAGIC_ERROR_CODE		= -4711;

	/**
	 * Tag for the Logger calls in getHashHexString.
	 */
	private static final String	LOG_TAG					= Utilities.class.getSimpleName();

	public static void logInfo(String strClassName, String strMessage) {
		if (INFO) {
			Log.i(strClassName, strMessage);
		}
	}

	public static void logWarning(String strClassName, String strMessage) {
		if (WARN) {
			Log.w(strClassName, strMessage);
		}
	}

	public static void logError(String strClassName, String strMessage) {
		if (ERROR) {
			Log.e(strClassName, strMessage);
		}
	}

	public static void logDebug(String strClassName, String strMessage) {
		if (DEBUG) {
			Log.d(strClassName, strMessage);
		}
	}

	/**
	 * This method creates an string from the provided array. The elements are
	 * separated with {@link Utilities#DELIMITER}.
	 * 
	 * @param array
	 *            the array to convert
	 * @return the array as a string
	 */
	public static String implode(int array[]) {
		return implode(array, DELIMITER);
	}

	/**
	 * This method creates an string from the provided array. The elements are
	 * separated with the delimiter param.
	 * 
	 * @param array
	 *            the array to convert
	 * @param delimiter
	 *            the character used to split the elements
	 * @return the array as a string
	 */
	public static String implode(int array[], char delimiter) {
		// An empty array gives "". For {1, 2, 3} with ';' the result is "1;2;3", with no delimiter
		// before the first or after the last value.
		String strImploded = "";
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				strImploded += delimiter;
			}
			strImploded += array[i];
		}
		return strImploded;
	}

	/**
	 * This method parses the given string and returns the values in an integer
	 * array. The delimiter in the string is the
	 * {@link de.dalvitor.securitynews.util.Utilities#DELIMITER}.
	 * 
	 * @param string
	 *            that should be parsed and convert to an int array.
	 * @return returns an int array with the values that are represented in the
	 *         string.
	 */
	public static int[] explode(String string) {
		return explode(string, DELIMITER);
	}

	/**
	 * This method parses the given string and returns the values in an integer
	 * array. The delimiter in the string is the delimiter
	 * 
	 * @param string
	 *            the string that should be parsed and converted to an int array
	 * @param delimiter
	 *            the character that is used in the string to separate the
	 *            elements
	 * @return an int array with the values that are represented in the string.
	 */
	public static int[] explode(String string, char delimiter) {
		// String.split treats the delimiter as a regular expression, so ';' splits literally but a
		// regex character such as '.' or '|' would not. Trailing empty parts are dropped, so
		// "1;2;" gives {1, 2}. An empty string yields one empty element, which Integer.parseInt
		// rejects with NumberFormatException.
		String values[] = string.split(Character.toString(delimiter));
		int intValues[] = new int[values.length];

		for (int i = 0; i < values.length; i++) {
			intValues[i] = Integer.parseInt(values[i]);
		}

		return intValues;
	}
	
	/**
	 * Joins strings with the delimiter, so {"a", "b"} gives "a;b". A null or empty array gives "",
	 * and a null element becomes the text "null".
	 */
	public static String implode(String[] strings, char delimiter) {
		String imploded = "";
		
		if(strings != null) {
			for(String str : strings) {
				imploded += str + delimiter;
			}
			if(imploded.length() > 0) {
				// Removes the delimiter left after the last element. It is reached only when at
				// least one element was appended.
				imploded = imploded.substring(0, imploded.length() - 1);
			}
		}
		
		return imploded;
	}
	
	public static String implode(String[] strings) {
		return implode(strings, ';');
	}

	public static boolean containsValue(int value, int arr[]) {
		boolean istEnthalten = false;
		// Stops scanning at the first match.
		for (int i = 0; !istEnthalten && i < arr.length; i++) {
			if (value == arr[i]) {
				istEnthalten = true;
			}
		}
		return istEnthalten;
	}

	/**
	 * This method cuts the content (of a given news item) so that it does not
	 * exceed {@code length} characters in length. Cutting always ends at word
	 * borders. A "..." will be appended to the return String.
	 * 
	 * @param news
	 *            the news item with a long content string we want to cut down
	 *            in length
	 * @param length
	 *            the maximum length of characters the new String can have
	 * @return the shortened content String
	 */
	public static String cutContentString(News news, int length) {
		// Content must hold at least one word that is not a space. Otherwise result stays empty
		// and substring(0, -1) throws StringIndexOutOfBoundsException.
		StringTokenizer st = new StringTokenizer(news.content, " ");
		String result = "";

		// Length is checked before a word is added, so the last word is always added whole and may
		// carry the text past length. The "..." then adds three more characters.
		while (result.length() < length && st.hasMoreTokens()) {
			if (result.length() < length) {
				result += st.nextToken() + " ";
			}
		}
		// Drops the space appended after the last word.
		result = result.substring(0, result.length() - 1);
		result += "...";

		return result;
	}

	/**
	 * This method formats an unix timestamp to date string
	 * 
	 * @param timestamp
	 * @return the date as a string
	 */
	public static String TimestampToDateString(int timestamp, boolean time) {
		DateFormat formatter = time ? DateFormat.getDateTimeInstance() : DateFormat
				.getDateInstance();
		// Converts seconds to milliseconds. The 1000L forces long arithmetic, because
		// 1,400,000,000 * 1000 would overflow int.
		Date date = new Date(timestamp * 1000L);

		return formatter.format(date);
	}

	/**
	 * This method transforms a RFC1123 formatted string to a long timestamp in
	 * milliseconds (epoch).
	 * 
	 * @param rfc1123date
	 *            in RFC1123 date format (EEE, d MMM yyyy HH:mm:ss 'GMT')
	 * @return the number of milliseconds since January 1, 1970, 00:00:00 GMT
	 *         represented by date.
	 * @throws DateParseException
	 *             in case the given date couldn't be parsed.
	 * @see Date#Date(long) Date.Date(long)
	 */
	public static long parseDateToTimestamp(String rfc1123date) throws DateParseException {
		// Throws DateParseException when the string matches no supported date pattern.
		return DateUtils.parseDate(rfc1123date).getTime();
	}

	/**
	 * This method will do the opposite of
	 * {@link de.dalvitor.securitynews.util.Utilities#parseDateToTimestamp(String)}
	 * . If transforms the given TimeStamp into a valid RFC1123 date string in
	 * format "EEE, d MMM yyyy HH:mm:ss 'GMT'"
	 * 
	 * @param timeStamp
	 *            the time stamp to be formatted
	 * @return a RFC1123 date string representing the given time stamp.
	 */
	public static String parseTimestampToDate(long timeStamp) {
		return DateUtils.formatDate(new Date(timeStamp), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
	}

	/**
	 * This method encodes a given string using the BASE64 algorithm.
	 * 
	 * @param string
	 *            to be encoded
	 * @return the BASE64'ed string
	 */
	public static String encodeBase64(String string) {
		// NO_WRAP keeps the output on a single line with no trailing newline. The bytes come from
		// the platform default charset.
		return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * This method returns the screen density of the given context
	 * 
	 * @param ctx
	 *            the context where we will obtain the screen density from
	 * @return the screen density
	 */
	public static int getScreenDensity(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.densityDpi;
	}

	/**
	 * This method returns the given density value as a string
	 * 
	 * @param density
	 *            the density value as read by calling
	 *            {@link #getScreenDensity(Context)}
	 * @return the density as string
	 */
	public static String getDensityAsString(int density) {
		String result = "";

		// Densities not listed, such as low or TV, fall back to "mdpi" through the shared default.
		// 400 dpi is grouped with xxhdpi and 560 dpi with xxxhdpi.
		switch (density) {
			case DisplayMetrics.DENSITY_MEDIUM:
			default:
				result = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				result = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				result = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_400:
			case DisplayMetrics.DENSITY_XXHIGH:
				result = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_560:
			case DisplayMetrics.DENSITY_XXXHIGH:
				result = "xxxhdpi";
				break;
		}

		return result;
	}

	/**
	 * This method returns the version code of the app set in the AndroidManifet
	 * as an integer. In case of an error 0 will be reported.
	 * 
	 * @param ctx
	 *            a context
	 * @return the version code as {@link Integer}
	 */
	public static int getVersionCodeAsInt(Context ctx) {
		int result = 0;
		try {
			// If the package cannot be found, result stays 0.
			result = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// nothing to do here
		}
		return result;
	}

	/**
	 * This method returns the version code of the app set in the AndroidManifet
	 * as a string. In case of an error "0" will be reported.
	 * 
	 * @param ctx
	 *            a context
	 * @return the version code as {@link String}
	 */
	public static String getVersionCodeAsString(Context ctx) {
		return Integer.toString(getVersionCodeAsInt(ctx));
	}

	/**
	 * This method calculates the hash value of the given string with the given
	 * algorithm.
	 * 
	 * @param string
	 *            the string to be hashed
	 * @param algo
	 *            the algorithm to be used. It must be known by
	 *            {@link java.security.MessageDigest MessageDigest} and not
	 *            null. E.g.:
	 *            <ul>
	 *            <li>MD5
	 *            <li>SHA1
	 *            <li>SHA-256
	 *            </ul>
	 * @return the hash value as a hex string or null, if there was an error or
	 *         an unknown algo has been specified
	 * @see java.security.MessageDigest MessageDigest
	 */
	public static String getHashHexString(String string, String algo) {
		String result = null;

		try {
			// An unknown algorithm or a null string throws inside the try. The catch then leaves
			// result null.
			MessageDigest md = MessageDigest.getInstance(algo);
			byte[] obtainedBytes = md.digest(string.getBytes("UTF-8"));
			result = byteArrayToHex(obtainedBytes);

			Logger.i(LOG_TAG, algo + ": " + result);

		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * This method converts a byte array to a hex string
	 * 
	 * @param a
	 *            the byte array to be converted
	 * @return the hex string
	 */
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the low two, so leading
			// zeros survive. For example, 0x0A gives 266, then "10a", then "0a". A byte of -1
			// gives 511, then "1ff", then "ff".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	/**
	 * This method checks, if the user runs Android 3.0 (Honeycomb, API 11) or
	 * higher. If so true will be returned. If not, this method returns false
	 * since this version of the app does not support Android Versions lower
	 * than 3.0.
	 * 
	 * @return true if the used Android API level >= 11 (Android 3.0), false in
	 *         all other cases.
	 */
	public static boolean isApiLevelCool() {
		// "> 10" means API level 11 or higher.
		return Build.VERSION.SDK_INT > 10;
	}

	/**
	 * This method returns a string version of the data URI that will be shared
	 * when the user clicks on the share button
	 * 
	 * @param newsItem
	 *            news item
	 * @return the data URI
	 */
	public static String getShareUrl(Context ctx, News newsItem) {
		// The base URL is returned unchanged for a null item, when encoding fails, or when a
		// channel item has no URLs.
		String result = ctx.getString(R.string.url_dalvitor);

		if (newsItem != null) {
			if (newsItem instanceof NewsDTO) {
				try {
					result += "/?term=" + URLEncoder.encode(newsItem.title, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// ignore
				}
			} else {
				// Every News that is not a NewsDTO must be a ChannelProviderNewsDTO, or this cast
				// throws ClassCastException.
				ChannelProviderNewsDTO news = (ChannelProviderNewsDTO) newsItem;
				if (news.urls != null && news.urls.length > 0) {
					result = news.urls[0];
				}
			}
		}
		return result;
	}

	/**
	 * This method creates the intent than can be used when sharing a link
	 * 
	 * @param newsItem
	 *            the news item we want to create the intent for
	 * @return the intent
	 */
	public static Intent getShareIntent(Context ctx, News newsItem) {
		// newsItem must not be null. Its title is read directly here, whereas getShareUrl accepts
		// null.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.addFlags(0x00080000); // see constant
											// FLAG_ACTIVITY_NEW_DOCUMENT
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "securityNews: "
				+ newsItem.title);
		// Body text is the item URL, a blank line, a German sign-off and the base URL.
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareUrl(ctx, newsItem)
				+ "\n\nMit freundlicher Unterstützung von securityNews\n"
				+ ctx.getString(R.string.url_dalvitor));

		return shareIntent;
	}

	public static void longToast(Context ctx, String s) {
		Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
	}

	public static void shortToast(Context ctx, String s) {
		Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
	}

	public static String getStringResourceByName(Context ctx, String aString) {
		String packageName = ctx.getPackageName();
		// getIdentifier returns 0 when no string resource has this name, and getString(0) then
		// throws Resources.NotFoundException.
		int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
		return ctx.getString(resId);
	}

}
