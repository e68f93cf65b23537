package de.dalvitor.securitynews.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.dalvitor.securitynews.dto.HerstellerDTO;
import de.dalvitor.securitynews.dto.ProduktDTO;
import de.dalvitor.securitynews.dto.SchwachstellenampelDTO;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the Schwachstellenampel. The current Ampel is the metadata row with the highest
 * id. Hersteller rows link to it by metaDataId, and Produkt rows link by both metaDataId and
 * herstellerId.
 */
public class SchwachstellenampelDataSource {
	/**
	 * LOG_TAG dient dem logging.
	 */
	private static final String LOG_TAG = SchwachstellenampelDataSource.class.getSimpleName();
	
	/**
	 * context, wird genutzt um das SQLiteHelper Singleton zu erhalten.
	 */
	private Context context;
	
	/**
	 * dbHelper, db Zugriffsobjekt.
	 */
	private SecurityNewsDBHelper dbHelper;
	
	/**
	 * Konstruktor: Synchronisiert ein Schwachstellenampeldatenobjekt mit der Datenbank
	 * 
	 * @param context - um das db Zugriffsobjekt zu erhalten.
	 */
	public SchwachstellenampelDataSource(Context context) {
		this.context = context;
		this.dbHelper = SecurityNewsDBHelper.getHelper(this.context);
	}
	
	/**
	 * Methode zum speichern einer neuen Ampel.
	 * 
	 * @param ampel - Zu speichernde Ampel.
	 */
	public void insertSchwachstellenampel(SchwachstellenampelDTO ampel){
		Logger.i(LOG_TAG, "SQLITE", "Versuche Ampel hinzuzufügen...");
		// Every method locks the same helper object. The nested synchronized blocks in the helper
		// methods re-enter this lock, because Java monitors are reentrant.
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			
			db.beginTransaction();
			try{
				// Removal has to run before the new metadata is inserted. It deletes the row with
				// the highest id, and after the insert that would be the new Ampel.
				removeSchwachstellenampel(db);
				insertAmpelMetaData(db, ampel);
				insertHersteller(db, ampel);
				
				// This is only reached when all three steps succeed. Any Throwable skips it, so
				// endTransaction rolls back the delete as well and the previous Ampel stays
				// stored.
				db.setTransactionSuccessful();
				Logger.i(LOG_TAG, "SQLITE", "Ampel erfolgreich hinzugefügt.");
				
			}catch(Throwable e){
				Utilities.logError(LOG_TAG, e.getMessage()+"\nFehler beim Hinzufügen der Schwachstellenampel.");
			}finally{
				db.endTransaction();
				// The database is closed after every save. Later calls reopen it through the
				// helper.
				db.close();
			}
		}
	}
	
	/**
	 * Methode die die alte Schwachstellenampel entfernt.
	 * 
	 * @param db - lokale variable (worker) Datenbank um SQL einfoch ausführen zu können.
	 */
	private void removeSchwachstellenampel(SQLiteDatabase db){
		synchronized (this.dbHelper) {
			int rowsEffected;
			rowsEffected = db.delete("schwachstellenampelMetaData", 
					"id = ?", new String[]{ Integer.toString(getMaxMetaDataId())});
				
			// Logs 1 when an old Ampel existed. Logs 0 on the first save, or when the id lookup
			// returned -1.
			Logger.i(LOG_TAG, "SQLITE", (rowsEffected == 1) ? "Alte Ampel wurde entfernt." : "Keine Ampel vorhanden.");
		}
	}
	
	/**
	 * Methode zum einträgen der Metadaten der Schwachstellenampel.
	 * 
	 * @param db - (worker-)Datenbank, auf der ausgeführt wird.
	 * @param ampel - Datenobjekt
	 * @throws SQLException - wenn diese auftritt wird das wrinten rückgängig gemacht
	 */
	private void insertAmpelMetaData(SQLiteDatabase db, SchwachstellenampelDTO ampel) throws SQLException{
		synchronized (this.dbHelper) {
				ContentValues value = new ContentValues();
				value.put("publisherShort", ampel.publisher_s);
				value.put("publisherLong", ampel.publisher_l);
				value.put("topic", ampel.topic);
				value.put("version", ampel.version);
				value.put("lastModified", ampel.lastModified);
				value.put("fromDate", ampel.fromDate);
				value.put("toDate", ampel.toDate);
				db.insertOrThrow("schwachstellenampelMetaData", null, value);
				
				// Logs MAX(id), which inside this transaction is the row just inserted.
				Logger.i(LOG_TAG, "SQLITE", "Meta-Daten mit der Id: " + getMaxMetaDataId() + " erfolgreich hinzugefügt.");
		}
	}
	
	/**
	 * Methode zum einträgen von Hersteller & Produkten der Schwachstellenampel.
	 * 
	 * @param ampel - Zuspeichernde Schwachstellenampel.
	 * @throws SQLException - wenn diese auftritt wird das wrinten rückgängig gemacht.
	 */
	private void insertHersteller(SQLiteDatabase db, SchwachstellenampelDTO ampel) throws SQLException{
		Logger.i(LOG_TAG, "SQLITE", "Versuche Hersteller und Produkte hinzuzufügen...");
		
		synchronized (this.dbHelper) {
				ContentValues value = new ContentValues();
				String bulletinsStr;
				String openlistStr;
				int count = 0;
				
				for (HerstellerDTO herstellerDto : ampel.herstellerItems) {
					value.put("herstellerName", herstellerDto.herstellerName);
					// The map keys "all" and "marked as critical" must match the keys used in
					// cursorToHerstellerDto.
					value.put("countAll", herstellerDto.gesamtbewertung.get("all"));
					value.put("countCritical", herstellerDto.gesamtbewertung.get("marked as critical"));
					bulletinsStr = "";
					
					for (String bulletin : herstellerDto.bulletins) {
						// Every entry is followed by DELIMITER, for example ["a","b"] becomes
						// "a;b;". Entries must not contain DELIMITER, or they come back split into
						// several entries. Missing (null) slots stay absent.
						if (bulletin != null) bulletinsStr += bulletin + DELIMITER;
					}
				
					value.put("bulletins", bulletinsStr);
					openlistStr = "";
					
					for (String openListElement : herstellerDto.openlist) {
						openlistStr += openListElement + DELIMITER;
					}
					
					value.put("openList", openlistStr);
					// The new Hersteller links to MAX(id) of the metadata table. Inside this
					// transaction that is the row just written by insertAmpelMetaData, so that
					// insert must come first.
					value.put("metaDataId", getMaxMetaDataId());
					
					db.insertOrThrow("schwachstellenampelHersteller", null, value);
					// The same ContentValues object is reused for every Hersteller, so it is
					// emptied after each insert.
					value.clear();
					count++;
					
					Logger.i(LOG_TAG, "SQLITE", herstellerDto.herstellerName + " mit metaDataId: " + getMaxMetaDataId() + " hinzugefügt.");
					
					// The Hersteller id is looked up as MAX(id) for this name after the insert. If
					// a name appears twice in herstellerItems, each lookup still returns the row
					// inserted in this iteration.
					insertProdukte(db, herstellerDto, getMaxMetaDataId(), getMaxHerstellerId(herstellerDto.herstellerName));
				}
				
				Logger.i(LOG_TAG, "SQLITE", count + " Hersteller eingetragen.");
				Logger.i(LOG_TAG, "SQLITE", "Hersteller und Produkte erfolgreich hinzugefügt.");
		
		}
	}
	
	/**
	 * Methode zum Eintragen der Produkte eines Herstellers.
	 * 
	 * @param herstellerItem - Hersteller, dessen Produkte eingetragen werden sollen.
	 * @param metaDataId - Id der zugehörigen Metadaten
	 * @param herstellerId - Id des zugehörigen Herstellers
	 * 
	 * @throws SQLException - wenn diese auftritt wird das wrinten rückgängig gemacht
	 */
	private void insertProdukte(SQLiteDatabase db, HerstellerDTO herstellerItem, int metaDataId, int herstellerId) throws SQLException{
		synchronized (this.dbHelper) {
				ContentValues value = new ContentValues();
				int count = 0;
					// Each product row stores both ids. getAllProdukte filters by metaDataId, and
					// getProdukteByHersteller filters by herstellerId.
					for (ProduktDTO produktItem : herstellerItem.items) {
						value.put("name", produktItem.produktName);
						value.put("closedAll", produktItem.closedVulnerabilities.get("all"));
						value.put("closedCritical", produktItem.closedVulnerabilities.get("marked as critical"));
						value.put("openAll", produktItem.openVulnerabilities.get("all"));
						value.put("openCritical", produktItem.openVulnerabilities.get("marked as critical"));
						value.put("metaDataId", metaDataId);
						value.put("herstellerId", herstellerId);
						
						db.insertOrThrow("schwachstellenampelProdukt", null, value);
						// The same ContentValues object is reused for every product, so it is
						// emptied after each insert.
						value.clear();
						count++;	
					}
				Logger.i(LOG_TAG, "\t \t \t" + count + " Produkte für HerstellerId: " + herstellerId + " hinzugefügt.");
		}
	}
	
	///////////////////////////////
	// Getter für die Ampel
	///////////////////////////////
	
	/**
	 * Methode zum Rausholen der Schwachstellenampel
	 * 
	 * @return schwachstellenampelDto, ist diese null heißt es es sind nicht die nötigen Ampel Daten vorhanden.
	 */
	public SchwachstellenampelDTO getSchwachstellenampel(){
		synchronized (this.dbHelper){
			SchwachstellenampelDTO schwachstellenampelDto;
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			
			schwachstellenampelDto = getAmpelMetaData(db);

			if (schwachstellenampelDto != null)
				getAmpelHersteller(db, schwachstellenampelDto);
			
			Logger.i(LOG_TAG, "SQLITE", (schwachstellenampelDto!=null)? "Ampel rausgeholt!" : "Keine Ampel vorhanden.");
			
			return schwachstellenampelDto;
		}
	}
	
	/**
	 * Methode zum Rausholen der Metadaten der aktuellen Ampel
	 * 
	 * @param db - Datenbank auf der gesucht werden soll
	 * @return ampel - kann null sein 
	 */
	private SchwachstellenampelDTO getAmpelMetaData(SQLiteDatabase db){
		SchwachstellenampelDTO ampel = null;
		Cursor cr = null;
		
		synchronized (this.dbHelper) {
				cr = db.query("schwachstellenampelMetaData", 
						null, "id = ?", new String[]{Integer.toString(getMaxMetaDataId())}, 
						null, null, null);
				
				// No matching row, for example when no Ampel was ever stored, leaves ampel null.
				// The caller then skips loading Hersteller.
				if (cr.getCount() > 0){
					ampel = new SchwachstellenampelDTO();
					cr.moveToFirst();
					cursorToMetaData(cr, ampel);
				}
				cr.close();
		}
		
		return ampel;
	}
	
	/**
	 * Methode zum Rausholen der Hersteller der Ampel der aktuellen Schwachstellenampel
	 * 
	 * @param db - Datenbank auf der gesucht werden soll
	 * @param ampel - in das die Daten schließlich eigetragen werden
	 */
	private void getAmpelHersteller(SQLiteDatabase db, SchwachstellenampelDTO ampel){
		Cursor cr = null;
		int id;
		HerstellerDTO herstellerDto;
			
			synchronized (this.dbHelper) {
					cr = db.query("schwachstellenampelHersteller", 
							null, "metaDataId = ?", new String[]{Integer.toString(getMaxMetaDataId())}, 
							null, null, null);
					
					cr.moveToFirst();
					while (!cr.isAfterLast()) {
						// Column 0 is the Hersteller id. It is used to load the products belonging
						// to this row.
						id = cr.getInt(0);
						herstellerDto = cursorToHerstellerDto(cr);
						herstellerDto.items = getProdukteByHersteller(db, id);
						ampel.herstellerItems.add(herstellerDto);
						// Sorting after each add keeps herstellerItems in the natural order of
						// HerstellerDTO.
						Collections.sort(ampel.herstellerItems);
						cr.moveToNext();
					}
					cr.close();
			}
	}
	
	///////////////////////////////
	// Getter für die Hersteller
	///////////////////////////////
	
	public void checkProduktStatsChanged(SchwachstellenampelDTO receivedAmpel){}
	
	/**
	 * Auslesen aller Hersteller in einer Tabelle.
	 * 
	 * @return hersteller - Mit allen Herstllern&Produkten. Obacht kann null sein!!!
	 */
	public List<HerstellerDTO> getAllHersteller(){
	
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			Cursor cr = null;
			HerstellerDTO result;
			HerstellerDTO herstellerDto;
			List<HerstellerDTO> hersteller = null;
				
				cr = db.query("schwachstellenampelHersteller", 
						null, "metaDataId = ?", new String[]{Integer.toString(getMaxMetaDataId())}, 
						null, null, null);
				
				
				// Returns null rather than an empty list when the current Ampel has no Hersteller.
				if (cr.getCount() > 0){
					hersteller = new ArrayList<HerstellerDTO>();
					
					cr.moveToFirst();
					while (!cr.isAfterLast()){
						herstellerDto = cursorToHerstellerDto(cr);
						result = herstellerDto;
						result.items = getProdukteByHersteller(db, cr.getInt(0));
						
						hersteller.add(result);
						
						Logger.i(LOG_TAG, "SQLITE", "metaDataId: " + cr.getInt(6) + " " 
								+ result.herstellerName + " mit " + result.items.size() + " Produkten.");
						
						cr.moveToNext();
					}
				}else{
					Logger.i(LOG_TAG, "SQLITE", cr.getCount() + " Hersteller vorhanden");
				}
				
				db.close();
				cr.close();
		
			return hersteller;
		}
	}
	
	/**
	 * Getter für die Produkte eines Herstellers.
	 * 
	 * @param herstellerId - Um welchen Hersteller es sich handelt.
	 * @return produkte - Mit allen Produkten eines Herstellers.
	 */
	private List<ProduktDTO> getProdukteByHersteller(SQLiteDatabase db, int herstellerId){
			Cursor cr = null;
			List<ProduktDTO> produkte = new ArrayList<ProduktDTO>();
			
			synchronized (this.dbHelper) {
					cr = db.query("schwachstellenampelProdukt", 
							null, "herstellerId =?", new String[]{Integer.toString(herstellerId)}, 
							null, null, null);
					
					cr.moveToFirst();
					while (!cr.isAfterLast()){
						produkte.add(cursorToProduktDto(cr));
						cr.moveToNext();
					}
					
					cr.close();
			}
			
			return produkte;
	}
	
	///////////////////////////////
	// Getter für die Produkte 
	///////////////////////////////
	
	/**
	 * Getter für die Produkte.
	 * 
	 * @return produkte - Mit allen Produkten
	 */
	public HashMap<String, ProduktDTO> getAllProdukte() {
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			Cursor cr = null;
			ProduktDTO produktDto;
			HashMap<String, ProduktDTO> produkte = null;
				
				cr = db.query("schwachstellenampelProdukt", 
						null, "metaDataId = ?", new String[]{Integer.toString(getMaxMetaDataId())}, 
						null, null, null);

				// The map is keyed by product name. Products with the same name under different
				// Hersteller overwrite each other, and the last row read wins.
				if (cr.getCount() > 0){
					produkte = new HashMap<String, ProduktDTO>();
					
					cr.moveToFirst();
					while (!cr.isAfterLast()){
						produktDto = cursorToProduktDto(cr);
						produkte.put(produktDto.produktName, produktDto);
						cr.moveToNext();
					}
				}
				
				Logger.i(LOG_TAG, "SQLITE", (produkte != null)? produkte.size() + " Produkte rausgeholt." : "Keine Produkte gefunden.");
				
				cr.close();
				db.close();
			
			return produkte;
		}
	}
	
	///////////////////////////////
	// Zählen der Produkte/Hersteller
	///////////////////////////////
	
	/**
	 * Schnittstelle zum abfragen der produktanzahl in der datenbank.
	 *  
	 * @return count, anzahl der produkte.
	 */
	public int getProduktCount() {
		Cursor cr;
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Counts product rows of every stored metaDataId, not only the current Ampel.
			cr = db.rawQuery("SELECT COUNT(id) FROM schwachstellenampelProdukt", null);
			cr.moveToFirst();
			int count = cr.getInt(0);
			Logger.i(LOG_TAG, "SQLITE", count + " Produkte vorhanden.");
			cr.close();
			db.close();
			
			return count;
		}
	}
	
	public int getHerstellerCount() {
		Cursor cr;
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Counts Hersteller rows of every stored metaDataId, not only the current Ampel.
			cr = db.rawQuery(STMT_GET_HERSTELLER_COUNT, null);
			cr.moveToFirst();
			int count = cr.getInt(0);
			String logMessage = (count!=-1) ? count + " Hersteller vorhanden." : " Fehler.";
			Logger.i(LOG_TAG, "SQLITE", logMessage);
			cr.close();
			db.close();
			
			return count;
		}
	}
	
	///////////////////////////////
	// Hilf-Methoden
	///////////////////////////////
	
	/**
	 * Hilfsmethode zum Rausholen der Höchsten MetadatenId, daraus resultiert die aktuelle Ampel Id.
	 * 
	 * @return maxId - Eine Id, bei einem Datenbankfehler -1
	 */
	private int getMaxMetaDataId(){
		// Stays -1 only on an SQLException. On an empty table MAX(id) is NULL. Callers put the
		// result straight into "id = ?" queries, so a missing Ampel shows up as an empty result.
		int maxId = -1;
		Cursor cr = null;
		
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			
			try{
				cr = db.rawQuery(STMT_GET_MAX_META_DATA_ID, null);
				cr.moveToFirst();
				maxId = cr.getInt(0);
			}catch (SQLException e){
				return -1;
			}finally{
				if (cr != null)
					cr.close();
			}
		}
		
		return maxId;
	}
	
	/**
	 * Hilfsmethode zum Rausholen der Hersteller ID aus der Datenbank.
	 * 
	 * @param hersteller - Welchen Hersteller es wahren soll
	 * @return id - um welchen Herstellen es sich handelt
	 */
	private int getMaxHerstellerId(String hersteller){
		Cursor cr;
		int id = -1;
		synchronized (this.dbHelper) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cr = db.rawQuery(STMT_GET_HERSTELLER_ID, new String[]{hersteller });
		
			cr.moveToFirst();
		
			if (cr.getCount() > 0) 
				id = cr.getInt(0);
			
			cr.close();
		}
		
		return id;
	}
	
	///////////////////////////////
	// Mapper Funktionen
	///////////////////////////////
	
	/**
	 * Mappen von Cursor auf MetaDaten DTO.
	 * 
	 * @param cr - Gefüllter Curosr der zum Mappen genutzt wird.
	 * @param schwachstellenampelDto - Ziel Dto
	 */
	private void cursorToMetaData(Cursor cr, SchwachstellenampelDTO schwachstellenampelDto){
		// Column indices follow the table layout: 0 id, then publisherShort, publisherLong, topic,
		// version, lastModified, fromDate, toDate.
		schwachstellenampelDto.publisher_s = cr.getString(1);
		schwachstellenampelDto.publisher_l = cr.getString(2);
		schwachstellenampelDto.topic = cr.getString(3);
		schwachstellenampelDto.version = cr.getString(4);
		schwachstellenampelDto.lastModified = cr.getString(5);
		schwachstellenampelDto.fromDate = cr.getString(6);
		schwachstellenampelDto.toDate = cr.getString(7);
		
	}
	
	/**
	 * Mapper Funktion die einen Hersteller aus der datenbank rausholt. Die Produkte werden hier
	 * nicht gemappt.
	 * 
	 * @param cr - Gefüllter Cursor.
	 * @return herstellerDTO - mit allen über dem Hersteller bekannten Daten.
	 */
	private HerstellerDTO cursorToHerstellerDto(Cursor cr){
		HerstellerDTO dto = new HerstellerDTO();
		String[] openlist;
		
		// Column indices follow the table layout: 0 id, 1 herstellerName, 2 countAll, 3
		// countCritical, 4 bulletins, 5 openList, 6 metaDataId. They must match the insert in
		// insertHersteller.
		dto.herstellerName = cr.getString(1);
		dto.gesamtbewertung.put("all", cr.getInt(2));
		dto.gesamtbewertung.put("marked as critical", cr.getInt(3));
		
		// String.split drops trailing empty strings, so "a;b;" gives ["a","b"]. An empty stored
		// string means no bulletins at all.
		dto.bulletins = cr.getString(4).isEmpty() ? new String[0] : cr.getString(4).split(DELIMITER);
		openlist = cr.getString(5).split(DELIMITER);
		
		// Empty elements are skipped here, so an empty openlist is read back as an empty list.
		for (String listelement : openlist) {
			if (listelement.length() > 0)
				dto.openlist.add(listelement);
		}
		
		return dto;
	}
	
	/**
	 * Mapper Funktion die ein Produkt aus der Datenbank rausholt.
	 * 
	 * @param cr - Gefüllter Cursor
	 * @return produkt
	 */
	private ProduktDTO cursorToProduktDto(Cursor cr){
		ProduktDTO dto = new ProduktDTO();
		
		// Column indices follow the table layout: 0 id, 1 name, 2 closedAll, 3 closedCritical, 4
		// openAll, 5 openCritical.
		dto.produktName = cr.getString(1);
		dto.closedVulnerabilities.put("all", cr.getInt(2));
		dto.closedVulnerabilities.put("marked as critical", cr.getInt(3));
		dto.openVulnerabilities.put("all", cr.getInt(4));
		dto.openVulnerabilities.put("marked as critical", cr.getInt(5));
		
		return dto;
	}
	
	private static final String DELIMITER						= ";";
	
	private static final String STMT_GET_HERSTELLER_ID 			= "SELECT MAX (id) FROM schwachstellenampelHersteller WHERE herstellerName = ?";
	
	private static final String STMT_GET_HERSTELLER_COUNT		= "SELECT COUNT(id) FROM schwachstellenampelHersteller";

	private static final String STMT_GET_MAX_META_DATA_ID 		= "SELECT MAX (id) FROM schwachstellenampelMetaData";
}
