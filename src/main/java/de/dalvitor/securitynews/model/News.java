/*
 * Base class for news entries holding an id, title, content and a date string, ordered newest
 * first by parsing those dates. The read state and favourite flag are excluded from JSON.
 */
package de.dalvitor.securitynews.model;

import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class News implements Comparable<News>, Parcelable {

	public long id;
	public String title;
	public String content;
	public String date;
	/**
	 * en/disable this entry to explicitly set if its been read. Default
	 * indicates not read yet
	 */
	@JsonIgnore
	public boolean read = false;
	@JsonIgnore
	public boolean isFavourite;

	@Override
	public int compareTo(News another) {
		int result = 0;
		// A null argument or equal date strings give 0 without parsing, and a parse failure is
		// printed and also gives 0. When this date is earlier, the result is 1, so earlier entries
		// sort after later ones.
		if (another != null && !this.date.equals(another.date)) {
			try {
				Date thisDate = getDateFormatter().parse(this.date);
				Date anotherDate = getDateFormatter().parse(another.date);
				if (thisDate.before(anotherDate)) {
					result = 1;
				} else {
					result = -1;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static SimpleDateFormat dateFormatter;

	private static SimpleDateFormat getDateFormatter() {
		if (dateFormatter == null) {
			dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.GERMAN);
		}
		return dateFormatter;
	}
}
