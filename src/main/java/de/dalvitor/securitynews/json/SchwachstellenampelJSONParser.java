/*
 * Turns one received Schwachstellenampel JSON string into a SchwachstellenampelDTO. parseAmpel
 * first reads the selected categories from the preferences into a field, then copies the top-level
 * strings and walks the "products" object. Each key of that object is a manufacturer name, and its
 * value holds products next to three special keys: open_list, bulletins and Gesamtbewertung.
 * Manufacturers are collected into the DTO and sorted once the whole string has been read.
 */
package de.dalvitor.securitynews.json;

import android.content.Context;
import android.content.SharedPreferences;

import de.dalvitor.securitynews.dto.HerstellerDTO;
import de.dalvitor.securitynews.dto.ProduktDTO;
import de.dalvitor.securitynews.dto.SchwachstellenampelDTO;
import de.dalvitor.securitynews.ui.activity.PreferencesActivity;
import de.dalvitor.securitynews.util.Utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse stellt Methoden bereit, um empfangene Schwachstellenampeln als
 * JSON Strings zu parsen.
 *
 */
public class SchwachstellenampelJSONParser {

	/**
	 * These two strings are both JSON keys and the map keys under which the parser stores each
	 * count in the DTOs' count maps.
	 */
	public static final String JSON_KEY_ALL = "all";
	public static final String JSON_KEY_MARKED_AS_CRITICAL = "marked as critical";
	private static final String JSON_KEY_PUBLISHER_SHORT = "publisher_s";
	private static final String JSON_KEY_PUBLISHER_LONG = "publisher_l";
	private static final String JSON_KEY_TOPIC = "topic";
	private static final String JSON_KEY_VERSION = "version";
	private static final String JSON_KEY_FROM_DATE = "from date";
	private static final String JSON_KEY_TO_DATE = "to date";
	private static final String JSON_KEY_LAST_MODIFIED = "last modified";
	private static final String JSON_KEY_PRODUCTS = "products";
	private static final String JSON_KEY_OPEN_LIST = "open_list";
	private static final String JSON_KEY_BULLETINS = "bulletins";
	/**
	 * Inside a manufacturer object, open_list, bulletins and Gesamtbewertung are the only keys
	 * that are not products; every other key is read as a product name.
	 */
	private static final String JSON_KEY_GESAMTBEWERTUNG = "Gesamtbewertung";
	private static final String JSON_KEY_CLOSED_VUL = "closed vulnerabilities";
	private static final String JSON_KEY_OPEN_VUL = "open vulnerabilities";
	private static final String JSON_KEY_BSI_COLOUR = "bsi_colour";
	private static final String ADOBE = "Adobe";
	private static final String APPLE = "Apple";
	private static final String GOOGLE = "Google";
	private static final String LINUX = "Linux";
	private static final String MICROSOFT = "Microsoft";
	private static final String MOZILLA = "Mozilla";
	private static final String ORACLE = "Oracle";

	private static final String LOG_TAG = SchwachstellenampelJSONParser.class
			.getSimpleName();

	private static final HashMap<String, int[]> AMPEL_CAT_MAPPING = new HashMap<String, int[]>() {
		{
			put(ADOBE, new int[] { 1, 2, 3, 5 });
			put(APPLE, new int[] { 1, 3, 5 });
			put(GOOGLE, new int[] { 1, 2, 3, 5 });
			put(LINUX, new int[] { 2 });
			put(MICROSOFT, new int[] { 1 });
			put(MOZILLA, new int[] { 1, 2, 3, 5 });
			put(ORACLE, new int[] { 1, 2, 3 });
		}
	};

	private int[] selectedCats;

	/**
	 * Methode um empfangene Schwachstellenampeln zu parsen.
	 * 
	 * @param jsonString
	 *            Ampel als JSON String
	 * @param context
	 *            aktueller Context
	 * @return DTO der Schwachstellenampel, or null when the string is empty or
	 *         not a well formed Ampel
	 */
	public SchwachstellenampelDTO parseAmpel(String jsonString,
			Context context, SharedPreferences prefs) {
		// This is read again on each call, so a change in the preferences shows at the next parse.
		selectedCats = PreferencesActivity.getSelectedCategories(prefs);
		SchwachstellenampelDTO schwachstellenampel = null;
		// An empty string skips parsing and leaves the result null. A null string throws a
		// NullPointerException here, because length() is called on it.
		if (jsonString.length() != 0) {
			schwachstellenampel = new SchwachstellenampelDTO();
			try {
				JSONObject schwachstellenampelJSON = new JSONObject(jsonString);
				schwachstellenampel.publisher_s = schwachstellenampelJSON
						.getString(JSON_KEY_PUBLISHER_SHORT);
				schwachstellenampel.publisher_l = schwachstellenampelJSON
						.getString(JSON_KEY_PUBLISHER_LONG);
				schwachstellenampel.topic = schwachstellenampelJSON
						.getString(JSON_KEY_TOPIC);
				schwachstellenampel.version = schwachstellenampelJSON
						.getString(JSON_KEY_VERSION);
				schwachstellenampel.fromDate = schwachstellenampelJSON
						.getString(JSON_KEY_FROM_DATE);
				schwachstellenampel.toDate = schwachstellenampelJSON
						.getString(JSON_KEY_TO_DATE);
				schwachstellenampel.lastModified = schwachstellenampelJSON
						.getString(JSON_KEY_LAST_MODIFIED);

				// The manufacturer name comes from the key itself, not from a field inside its
				// object.
				JSONObject herstellerJSON = schwachstellenampelJSON
						.getJSONObject(JSON_KEY_PRODUCTS);
				Iterator<String> herstellerKeyIterator = herstellerJSON.keys();

				while (herstellerKeyIterator.hasNext()) {
					String herstellerKey = herstellerKeyIterator.next();
					HerstellerDTO hersteller = new HerstellerDTO();
					hersteller.herstellerName = herstellerKey;

					JSONObject productsItemJSON = herstellerJSON
							.getJSONObject(herstellerKey);
					Iterator<String> produktItemKeyIterator = productsItemJSON
							.keys();

					while (produktItemKeyIterator.hasNext()) {
						String produktItemKey = produktItemKeyIterator.next();
						// Alle Schlüssel außer open_list, bulletins und
						// Gesamtbewertung sind Produkte
						if (!produktItemKey.equals(JSON_KEY_OPEN_LIST)
								&& !produktItemKey.equals(JSON_KEY_BULLETINS)
								&& !produktItemKey
										.equals(JSON_KEY_GESAMTBEWERTUNG)) {
							// Every product must have "closed vulnerabilities" and "open
							// vulnerabilities" objects with integer "all" and "marked as
							// critical". For example, {"all":4,"marked as critical":1} under
							// closed gives closedVulnerabilities {all=4, marked as critical=1}.
							ProduktDTO produktItem = new ProduktDTO();
							produktItem.produktName = produktItemKey;
							JSONObject itemStatsJSON = productsItemJSON
									.getJSONObject(produktItemKey);
							JSONObject closedVul = itemStatsJSON
									.getJSONObject(JSON_KEY_CLOSED_VUL);
							JSONObject openVul = itemStatsJSON
									.getJSONObject(JSON_KEY_OPEN_VUL);
							produktItem.closedVulnerabilities.put(JSON_KEY_ALL,
									closedVul.getInt(JSON_KEY_ALL));
							produktItem.closedVulnerabilities
									.put(JSON_KEY_MARKED_AS_CRITICAL, closedVul
											.getInt(JSON_KEY_MARKED_AS_CRITICAL));
							produktItem.openVulnerabilities.put(JSON_KEY_ALL,
									openVul.getInt(JSON_KEY_ALL));
							produktItem.openVulnerabilities
									.put(JSON_KEY_MARKED_AS_CRITICAL, openVul
											.getInt(JSON_KEY_MARKED_AS_CRITICAL));
							hersteller.items.add(produktItem);
						} else if (produktItemKey.equals(JSON_KEY_OPEN_LIST)) {
							// open_list kann ein Array oder ein einzelner String sein
							if (productsItemJSON.optJSONArray(JSON_KEY_OPEN_LIST) != null) {
								// optJSONArray returns null when the value is not an array, so a
								// single value goes to the else branch. Empty entries are dropped:
								// ["a",""] adds only "a".
								JSONArray optnListJSON = productsItemJSON
										.optJSONArray(JSON_KEY_OPEN_LIST);
								for (int i = 0; i < optnListJSON.length(); i++) {
									String entry = optnListJSON.getString(i);
									if (entry.length() > 0) {
										hersteller.openlist.add(entry);
									}
								}
							} else {
								// A single non-array value is added as one entry unless it is
								// empty.
								String entry = productsItemJSON
										.getString(JSON_KEY_OPEN_LIST);
								if (entry.length() > 0) {
									hersteller.openlist.add(entry);
								}
							}
						} else if (produktItemKey.equals(JSON_KEY_BULLETINS)) {
							if (productsItemJSON.optJSONArray(JSON_KEY_BULLETINS) != null) {
								JSONArray bulletinsJSON = productsItemJSON
										.getJSONArray(JSON_KEY_BULLETINS);
								// The array is at least 3 long. Two bulletins give [b1, b2, null],
								// while five give all five. Slots past the JSON array's length
								// stay null.
								hersteller.bulletins = new String[Math.max(3,
										bulletinsJSON.length())];
								for (int i = 0; i < bulletinsJSON.length(); i++) {
									hersteller.bulletins[i] = bulletinsJSON
											.getString(i);
								}
							} else {
								// A single non-array value becomes a one-element array, without
								// the minimum length of 3.
								hersteller.bulletins = new String[] { productsItemJSON
										.getString(JSON_KEY_BULLETINS) };
							}
						} else if (produktItemKey
								.equals(JSON_KEY_GESAMTBEWERTUNG)) {
							// The overall rating is stored under the same two keys, "all" and
							// "marked as critical", that the product counts use.
							JSONObject gesamtbewertungJSON = productsItemJSON
									.getJSONObject(JSON_KEY_GESAMTBEWERTUNG);
							hersteller.gesamtbewertung
									.put(JSON_KEY_ALL, gesamtbewertungJSON
											.getInt(JSON_KEY_ALL));
							hersteller.gesamtbewertung.put(
									JSON_KEY_MARKED_AS_CRITICAL,
									gesamtbewertungJSON
											.getInt(JSON_KEY_MARKED_AS_CRITICAL));
						}
					}
					// A manufacturer is only added after all its keys were read. A JSONException
					// anywhere returns null, so no part of the Ampel is taken as the whole.
					schwachstellenampel.herstellerItems.add(hersteller);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			// Only reached when every key was read.
			Utilities.logInfo(LOG_TAG, "Parsen erfolgreich.");
			// Sorting here gives an order set by HerstellerDTO's natural ordering, whatever the
			// key order in the JSON.
			Collections.sort(schwachstellenampel.herstellerItems);
		} else {
			Utilities.logInfo(LOG_TAG, "Keine Ampel vorhanden.");
		}
		return schwachstellenampel;

	}

	private static boolean isCatSelected(int[] selectedCats,
			int[] catsForManufacturer) {
		boolean isSelected = false;
		for (int i = 0; i < selectedCats.length; i++) {
			for (int j = 0; !isSelected && j < catsForManufacturer.length; j++) {
				if (selectedCats[i] == catsForManufacturer[j])
					isSelected = true;
				else
					isSelected = false;
			}
		}
		return isSelected;
	}

}
