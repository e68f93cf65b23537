/*
 * Decides whether observed products are affected by new vulnerability data and logs the result for
 * each product. For a received SchwachstellenampelDTO, startReceivedAmpelCheck loads the observed
 * product names and asks getChangedAmpelProducts for the products whose stored open-vulnerability
 * count was 0 and whose received count is above 1. It then tests each of those names against the
 * observed names with isVulnerableProductObserved. startNewsCheck runs that same test for a single
 * product name. Both checks read through the two data sources created in the constructor, stop
 * early with a log line when a source returns null, and reach showNotification only when the
 * matching flag is true.
 */
package de.dalvitor.securitynews.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dao.ObserverDataSource;
import de.dalvitor.securitynews.dao.SchwachstellenampelDataSource;
import de.dalvitor.securitynews.dto.HerstellerDTO;
import de.dalvitor.securitynews.dto.ProduktDTO;
import de.dalvitor.securitynews.dto.SchwachstellenampelDTO;
import de.dalvitor.securitynews.util.Utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>Eine Hilfsklasse die die Produktalarm-Benachrichtigungen
 * für den Observer verwaltet.<br>
 * Sie führt einen Check durch, ob überwachte Produkte von neuen
 * Schwachstellen oder Meldungen betroffen sind.
 * </p> 
 *
 */
public class ObserverProductAlarmManager {

	/**
	 * Tag passed to every Utilities.logInfo call in this class, built from the simple class name
	 * so it follows a rename.
	 */
	private static final String LOG_TAG = ObserverProductAlarmManager.class
			.getSimpleName();

	/**
	 * Compile-time switches read by startReceivedAmpelCheck and startNewsCheck; a check calls
	 * showNotification only when its flag is true, and otherwise its result goes only to the log.
	 */
	private static final boolean SHOW_NEWS_NOTIFICATION = false;
	private static final boolean SHOW_AMPEL_NOTIFICATION = false;
	/**
	 * Values for the infoSource argument of showNotification: INFO_SOURCE_AMPEL selects the text
	 * that includes a count, and any other value selects the fixed news text.
	 */
	private static final int INFO_SOURCE_AMPEL = 0;
	private static final int INFO_SOURCE_NEWS = 1;
	/**
	 * Every notification is posted under this one id, so a later call replaces the notification
	 * shown earlier instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 2;

	private Context context;
	private SchwachstellenampelDataSource ampelDataSource;
	private ObserverDataSource observerDataSource;

	/**
	 * Erstellt einen neuen Manager.
	 * 
	 * @param ctx
	 *            Anwendungskontext.
	 */
	public ObserverProductAlarmManager(Context ctx) {
		// The context is kept for building the notification and looking up the system
		// NotificationManager later, and both data sources are created once here and reused by
		// every check.
		this.context = ctx;
		this.ampelDataSource = new SchwachstellenampelDataSource(context);
		this.observerDataSource = new ObserverDataSource(context);
	}

	/**
	 * Startet einen neuen Check für die empfangene Ampel.
	 * 
	 * @param receivedAmpel
	 *            Komplettes Schwachstellenampel-Objekt das empfangen und
	 *            geparst wurde.
	 */
	public void startReceivedAmpelCheck(SchwachstellenampelDTO receivedAmpel) {
		Utilities.logInfo(LOG_TAG, "Starte Ampel-Check...");
		// Observed names are loaded first; a null result ends the check before the received data
		// is compared at all, while an empty set still runs the comparison and simply finds no
		// match.
		HashSet<String> observerProductNames = observerDataSource
				.getAllObservedProductNames();
		if (observerProductNames != null) {
			// Null here means there was no stored data to compare against, and an empty set means
			// a comparison ran and no product qualified. receivedAmpel must not be null once
			// stored products exist, because its herstellerItems are iterated.
			HashSet<String> changedProducts = getChangedAmpelProducts(receivedAmpel);
			if (changedProducts != null) {
				Iterator<String> it = changedProducts.iterator();
				Utilities.logInfo(LOG_TAG, "Überprüfe ob Produkte("
						+ changedProducts.size()
						+ ") vom Observer überwacht werden...");
				// Counts changed products that match at least one observed name. Because
				// changedProducts is a set, a product name listed under two manufacturers is
				// counted once. Example: with changed {A, B} and observed {"A 2"}, the count is 1,
				// because "A 2" contains "A" but not "B".
				int count = 0;
				while (it.hasNext()) {
					String productName = it.next();
					boolean isVulnerableProductAvailable = isVulnerableProductObserved(
							productName, observerProductNames);
					Utilities.logInfo(LOG_TAG, productName
							+ " Überwacht?: "
							+ ((isVulnerableProductAvailable) ? "Ja." : "Nein."));
					if (isVulnerableProductAvailable) {
						count++;
					}
				}
				Utilities.logInfo(LOG_TAG, "Überwachte gefährdete Produkte insgesamt: "
						+ count);
				// TODO: Produkte in Notification-Manager reinfeuern.
				if (SHOW_AMPEL_NOTIFICATION) {
					// The count is passed on, not the names, so the notification text can show
					// only how many observed products changed.
					showNotification(INFO_SOURCE_AMPEL, count);
				}
			} else {
				Utilities.logInfo(LOG_TAG,
						"Check beendet: Keine Ampel für den Check vorhanden.");
			}
		} else {
			Utilities.logInfo(LOG_TAG,
					"Check beendet: Keine Observer-Daten für den Check da.");
		}
		// Logged on every path, so this line also follows either of the early-exit messages.
		Utilities.logInfo(LOG_TAG, "Check beendet.");
	}

	/**
	 * Startet einen neuen Check für eine empfangene News.
	 * 
	 * @param productName
	 *            Produkt-Name der die Meldung beeinflusst.
	 */
	public void startNewsCheck(String productName) {
		// Uses the same observed-name lookup as startReceivedAmpelCheck, but for a single name, so
		// there is no comparison with stored data.
		Utilities.logInfo(LOG_TAG, "Starte News-Check für " + productName + "...");
		HashSet<String> observerProductNames = observerDataSource
				.getAllObservedProductNames();
		if (observerProductNames != null) {
			boolean isVulnerableProductAvailable = isVulnerableProductObserved(
					productName, observerProductNames);
			Utilities.logInfo(LOG_TAG, productName
					+ " Überwacht?: "
					+ ((isVulnerableProductAvailable) ? "Ja." : "Nein."));
			// TODO: Produkte in Notification-Manager reinfeuern.
			if (SHOW_NEWS_NOTIFICATION) {
				// The news text ignores vulnerabilityCount, so the fixed 1 passed here does not
				// appear in the notification.
				showNotification(INFO_SOURCE_NEWS, 1);
			}
		} else {
			Utilities.logInfo(LOG_TAG,
					"Check beendet: Keine Observer-Daten für den Check da.");
		}
		Utilities.logInfo(LOG_TAG, "Check beendet.");

	}

	/**
	 * Vergleicht eine eingehende Schwachstellenampel mit der in der Datenbank
	 * gespeicherten Ampel.
	 * 
	 * @param receivedAmpel
	 *            Die die neue verarbeitete, eingehende Ampel.
	 * @return Liste mit Produkten, die ihre Schwachstellen in den kritischen
	 *         Bereich gewechselt haben. Falls keine Schwachstellenampel in der
	 *         Datenbank existiert, wird null zurückgegeben.
	 */
	private HashSet<String> getChangedAmpelProducts(
			SchwachstellenampelDTO receivedAmpel) {
		Utilities.logInfo(LOG_TAG,
				"Starte Vergleich zwischen lokaler und empfangener Ampel...");
		// result stays null unless stored products exist, which is how the caller tells "nothing
		// to compare" apart from "nothing changed" (an empty set).
		HashSet<String> result = null;
		// Stored products are keyed by product name, so the nested loops below need one map lookup
		// per received product instead of a scan of the stored data.
		HashMap<String, ProduktDTO> localProducts = ampelDataSource
				.getAllProdukte();
		if (localProducts != null) {
			result = new HashSet<String>();
			// Walks every product of every manufacturer in the received report; the manufacturer
			// plays no part in the match, only produktName does.
			for (HerstellerDTO herstellerDto : receivedAmpel.herstellerItems) {
				for (ProduktDTO receivedProductDto : herstellerDto.items) {
					// Both maps hold an "all" entry (the parser requires it, a stored product always
					// reads one back). A product not stored locally has nothing to compare.
					ProduktDTO localProductDto = localProducts
							.get(receivedProductDto.produktName);
					if (localProductDto == null) {
						continue;
					}
					// Both counts are auto-unboxed from the maps' Integer values into int.
					int localProductOpenVul = localProductDto.openVulnerabilities
							.get("all");
					int receivedProductOpenVul = receivedProductDto.openVulnerabilities
							.get("all");
					Utilities.logInfo(LOG_TAG, "Vergleiche: "
							+ localProductDto.produktName + " - lokal: "
							+ localProductOpenVul + " empfangen: "
							+ receivedProductOpenVul);
					// A product qualifies only when it had no open vulnerabilities stored and now
					// reports more than one. Examples: stored 0 and received 3 is added; stored 0
					// and received 1 is not; stored 2 and received 5 is not, because the stored
					// count is not 0.
					if (localProductOpenVul == 0 && receivedProductOpenVul > 1) {
						result.add(receivedProductDto.produktName);
						Utilities.logInfo(LOG_TAG, "--> "
								+ receivedProductDto.produktName
								+ " wurde hinzugefügt.");
					}
				}
			}
		}
		// The log separates the null case from an empty set, matching the two outcomes the caller
		// branches on.
		Utilities.logInfo(
				LOG_TAG,
				(result != null) ? result.size()
						+ " Produkte haben ihre Schwachstellen in den kritischen Bereich gewechselt."
						: "Vergleich nicht möglich. Keine Ampel da.");
		return result;
	}

	/**
	 * Prüft ob ein Produkt vom Observer überwacht werden soll.
	 * 
	 * @param productName
	 *            Produktname der auf Überwachung hin geprüft wird.
	 * @param observerProductNames
	 *            Liste mit Produktnamen, die überwacht werden sollen.
	 * @return true, wenn das Produkt überwacht wird.<br>
	 *         false, wenn das Produkt nicht überwacht wird.
	 */
	private boolean isVulnerableProductObserved(String productName,
			HashSet<String> observerProductNames) {
		// Linear scan that stops at the first hit, because the loop condition also checks
		// isProductAvailable; an empty set yields false.
		boolean isProductAvailable = false;
		Iterator<String> it = observerProductNames.iterator();
		while (it.hasNext() && !isProductAvailable) {
			String observerProductName = it.next();
			// The match is a one-way substring test: the observed name must contain the product
			// name. Example: observed "Reader 11" matches product "Reader", but observed "Reader"
			// does not match product "Reader 11". A null productName makes contains throw
			// NullPointerException.
			isProductAvailable = observerProductName.contains(productName);
		}
		return isProductAvailable;
	}

	/**
	 * Erstellt eine neue Notification für einen begangen Schwachstellenampel-
	 * oder News-Check.
	 * 
	 * @param infoSource
	 *            Konstante, die die Quelle beschreibt die die Notification
	 *            ausgelöst hat.
	 * @param vulnerabilityCount
	 *            Anzahl an angezeigten Meldungen.
	 */
	private void showNotification(int infoSource, int vulnerabilityCount) {
		String notificationText;
		// Only INFO_SOURCE_AMPEL puts vulnerabilityCount into the text; for example, a count of 3
		// gives "Ampel meldet unsichere Software (3)", and every other source gets the fixed text.
		if (infoSource == INFO_SOURCE_AMPEL) {
			notificationText = "Ampel meldet unsichere Software ("
					+ vulnerabilityCount + ")";
		} else {
			notificationText = "Meldung meldet unsichere Software";
		}
		// The builder sets the small icon, title and text; the platform needs a small icon before
		// it will show a notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("securityNews").setContentText(notificationText);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Beispiel-Schwachstellenampel im JSON-Format zum Testen.
	 */
	public static final String AMPEL_TEST_STRING = "{" + " \"publisher_s\": \"BSI\","
			+ " \"publisher_l\" : \"Bundesamt für Sicherheit in der Informationstechnik\","
			+ " \"topic\" : \"Schwachstellenampel\"," + " \"version\" : 0.2,"
			+ " \"last modified\" : \"2013-08-15 13:50:55.423561\","
			+ " \"from date\" : \"15.08.2012\"," + " \"to date\" : \"15.08.2013\","
			+ " \"products\": {" + " \"Adobe\" : {"
			+ " \"Adobe Reader\" : { \"closed vulnerabilities\" : { \"all\" : 77,"
			+ " \"marked as critical\" : 76 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi\" : \"gruen\" },"
			+ " \"Adobe Acrobat\" : {" + " \"closed vulnerabilities\" : { \"all\" : 74,"
			+ " \"marked as critical\" : 73 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Adobe Flash\" : {" + " \"closed vulnerabilities\" : { \"all\" : 95,"
			+ " \"marked as critical\" : 92 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {" + " \"all\" : 2,"
			+ " \"marked as critical\" : 0, \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : [\"http://www.adobe.com/support/security/bulletins/apsb13-20.html\",\"http://www.adobe.com/support/security/bulletins/apsb13-19.html\",\"http://www.adobe.com/support/security/bulletins/apsb13-18.html\"]," +
			" \"open_list\" : [] },"
			+ " \"Apple\" : {"
			+ " \"MAC OS X\" : { \"closed vulnerabilities\" : { \"all\" : 28,"
			+ " \"marked as critical\" : 9 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 6, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Safari\" : {" + " \"closed vulnerabilities\" : { \"all\" : 11,"
			+ " \"marked as critical\" : 0 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Quicktime\" : {"
			+ " \"closed vulnerabilities\" : { \"all\" : 21,"
			+ " \"marked as critical\" : 21 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {" + " \"all\" : 2,"
			+ " \"marked as critical\" : 0," + " \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : [\"http://lists.apple.com/archives/security-announce/2013/Jul/threads.html\",\"http://lists.apple.com/archives/security-announce/2013/Jun/threads.html\",\"http://lists.apple.com/archives/security-announce/2013/May/threads.html\"]," +
			" \"open_list\" : [] },"
			+ " \"Google\" : {"
			+ " \"Chrome\" : { \"closed vulnerabilities\" : { \"all\" : 200,"
			+ " \"marked as critical\" : 123 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 3, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {" + " \"all\" : 2,"
			+ " \"marked as critical\" : 0," + " \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : [\"http://googlechromereleases.blogspot.de/2013/08\",\"http://googlechromereleases.blogspot.de/2013/07\",\"http://googlechromereleases.blogspot.de/2013/06\"]," +
			" \"open_list\" : [] },"
			+ " \"Linux\" : {" + " \"Kernel\" : { \"closed vulnerabilities\" : { \"all\" : 108,"
			+ " \"marked as critical\" : 18 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }, \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {" + " \"all\" : 2,"
			+ " \"marked as critical\" : 0," + " \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : \"http://www.kernel.org/pub/linux/kernel/v3.x\"," +
			" \"open_list\" : [] },"
			+ " \"Microsoft\" : {" + " \"Windows\" : { \"closed vulnerabilities\" : { \"all\" : 101,"
			+ " \"marked as critical\" : 54 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 }," + " \"bsi_colour\" : \"gruen\" },"
			+ " \"Internet Explorer\" : {"
			+ " \"closed vulnerabilities\" : { \"all\" : 91,"
			+ " \"marked as critical\" : 84 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 1, \"marked as critical\" : 0 }," + " \"bsi_colour\" : \"gelb\" },"
			+ " \"Office\" : {"
			+ " \"closed vulnerabilities\" : { \"all\" : 16,"
			+ " \"marked as critical\" : 12 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 },"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {"
			+ " \"all\" : 1,"
			+ " \"marked as critical\" : 0,"
			+ " \"bsi_colour\" : \"gelb\" },"
			+ " \"bulletins\" : [\"http://technet.microsoft.com/de-de/security/bulletin/ms13-aug\",\"http://technet.microsoft.com/de-de/security/bulletin/ms13-jul\",\"http://technet.microsoft.com/de-de/security/bulletin/ms13-jun\"]," +
			" \"open_list\" : [] },"
			+ " \"Mozilla\" : {" + " \"Firefox\" : { \"closed vulnerabilities\" : { \"all\" : 194,"
			+ " \"marked as critical\" : 132 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 },"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"Thunderbird\" : {"
			+ " \"closed vulnerabilities\" : { \"all\" : 163,"
			+ " \"marked as critical\" : 119 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 },"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {"
			+ " \"all\" : 2,"
			+ " \"marked as critical\" : 0,"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : \"http://www.mozilla.org/security/announce\"," +
			" \"open_list\" : [] },"
			+ " \"Oracle\" : {" + " \"JDK\" : { \"closed vulnerabilities\" : { \"all\" : 267,"
			+ " \"marked as critical\" : 162 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 },"
			+ " \"bsi_colour\" : \"gruen\" }," + " \"JRE\" : {" + " \"closed vulnerabilities\" : { \"all\" : 267,"
			+ " \"marked as critical\" : 162 }," + " \"open vulnerabilities\" : {"
			+ " \"all\" : 2, \"marked as critical\" : 0 },"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"Gesamtbewertung\" : {"
			+ " \"all\" : 2,"
			+ " \"marked as critical\" : 0,"
			+ " \"bsi_colour\" : \"gruen\" },"
			+ " \"bulletins\" : \"http://www.oracle.com/technetwork/topics/security/alerts-086861.html\"," +
			" \"open_list\" : [] }" + " } }";

}
