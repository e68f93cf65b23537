package de.dalvitor.securitynews.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.dalvitor.securitynews.dto.observer.ObserverClientDTO;
import de.dalvitor.securitynews.dto.observer.ObserverClientProductDTO;
import de.dalvitor.securitynews.dto.observer.ObserverGroupDTO;
import de.dalvitor.securitynews.dto.observer.ObserverJobDTO;
import de.dalvitor.securitynews.dto.observer.ScanResultDTO;
import de.dalvitor.securitynews.dto.observer.SystemOverviewDTO;
import de.dalvitor.securitynews.util.Logger;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Data access for the observer tables: groups, clients, scans, products and jobs. Group ids are
 * stored as the DTO group id plus GROUP_ID_OFFSET (100000) and read back minus that offset. Groups
 * created on the device get stored ids below the offset, so their DTO ids are negative. Groups
 * from the server get stored ids above it, so their DTO ids stay positive. Every method adds or
 * removes the offset at the table boundary; DTOs never carry the stored value.
 */
public class ObserverDataSource {

	/* Logging */
	private static final String LOG_TAG = ObserverDataSource.class.getSimpleName();

	/* context & DBHelper */
	private Context mContext;
	private SecurityNewsDBHelper mDbHelper;

	/* Exported constants */
	public static final int GROUP_ID_OFFSET = 100000;
	/**
	 * Same value that cursorToClientDto puts in clientId when the id column is NULL, and that
	 * insertClient turns back into NULL.
	 */
	public static final int CLIENT_NOT_SYNCED = -1;
	/**
	 * A client inserted with group id -1 is stored as 99999 and read back as -1, so this marker
	 * survives the offset round trip.
	 */
	public static final int CLIENT_NOT_GROUPED = -1;

	/* Statements Clients */
	private static final String STMT_GET_CLIENT_COUNT_BY_GROUP_ID =
			"SELECT COUNT(providerIdentifier) FROM observerClients WHERE groupId = ";
	/**
	 * Statements ending in "= " get an integer appended directly, already offset. Only the int
	 * overloads build them, so no quoting is needed.
	 */
	private static final String STMT_GET_CLIENTS_BY_GROUP_ID = "SELECT * FROM observerClients WHERE groupId = ";
	private static final String STMT_GET_CLIENT_BY_ID = "SELECT * FROM observerClients WHERE providerIdentifier = ?";
	private static final String STMT_RENAME_CLIENT = "UPDATE observerClients SET name = ? WHERE providerIdentifier = ?";

	/**
	 * Values are positional in table column order: id, providerIdentifier, name, provider,
	 * groupId. This matches columnsObserverClientsTable and the indices in cursorToClientDto.
	 */
	private static final String STMT_ADD_CLIENT = "INSERT OR REPLACE INTO observerClients VALUES (?, ?, ?, ?, ?);";
	private static final String STMT_REMOVE_CLIENT = "DELETE FROM observerClients WHERE providerIdentifier = ?";

	/* Constants for "overtaken" data */
	public static final int CLIENT_PROV_ID_WRONG = -2;

	/* Statements Groups */
	private static final String STMT_ADD_GROUP = "INSERT INTO observerGroups VALUES (?, ?)";
	private static final String STMT_RENAME_GROUP = "UPDATE observerGroups SET name = ? WHERE id = ?";
	private static final String STMT_GET_GROUP_BY_ID = "SELECT * FROM observerGroups WHERE id = ";
	private static final String STMT_UPDATE_CLIENT_GROUP_ID = "UPDATE observerClients SET groupId = ? WHERE groupId = ?";

	private static final String STMT_UPDATE_GROUP_FROM_SERVER =
			"INSERT OR REPLACE observerGroups SET id = ?, name = ? WHERE id = ?";
	/**
	 * Only stored ids below the offset count, so server groups never raise the next local id.
	 */
	private static final String STMT_GET_MAX_GROUP_ID = "SELECT MAX (id) FROM observerGroups WHERE id < "
			+ GROUP_ID_OFFSET;

	/**
	 * Positional order is id, machineId, dataRetrieved, numInsecure, numEol, numPatched, numTotal,
	 * lastFullScan, lastChange, as bound in insertScans.
	 */
	private static final String STMT_ADD_SCAN_RESULT =
			"INSERT OR REPLACE INTO observerClientScan VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
	private static final String STMT_GET_MAX_SCAN_ID_FOR_CLIENT =
			"SELECT MAX(id) FROM observerClientScan WHERE machineId = ?";

	/* Statements Scan */
	private static final String STMT_GET_SYSTEMOVERVIEW_BY_CLIENT_ID =
			"SELECT numInsecure, numEol, numPatched, numTotal, lastFullScan, lastChange FROM observerClientScan WHERE machineId = ?";
	private static final String STMT_GET_SCAN_RESULT_BY_CLIENT_ID = "SELECT * FROM observerClientScan WHERE machineId = ?;";
	/**
	 * Products hang off a scan through scanId; the client is matched on the scan's machineId.
	 */
	private static final String STMT_GET_PRODUCTS_BY_CLIENT_ID =
			"SELECT observerClientProduct.* FROM observerClientProduct, observerClientScan WHERE observerClientScan.id = observerClientProduct.scanId AND machineId = ?;";

	private static final String STMT_ADD_PRODUCT =
			"INSERT OR REPLACE INTO observerClientProduct VALUES (?, ?, ?, ?, ?, ?, ?);";

	private static final String STMT_GET_OBSERVER_JOB_COUNT = "SELECT COUNT(id) FROM observerJobs";
	private static final String STMT_GET_MAX_OBSERVER_JOB_ID = "SELECT MAX (id) FROM observerJobs";
	private static final String STMT_ADD_OBSERVER_JOB = "INSERT INTO observerJobs VALUES (?, ?, ?, ?);";
	private static final String STMT_REMOVE_OBSERVER_JOB = "DELETE FROM observerJobs WHERE id = ?;";

	private static final String STMT_GET_NEXT_OBSERVER_JOB =
			"SELECT * FROM observerJobs WHERE id = (SELECT MIN (id) FROM observerJobs);";

	/* Shared data */
	private static final String[] columnsObserverClientsTable = {
			"id",
			"providerIdentifier",
			"name",
			"provider",
			"groupId" };

	/**
	 * Order matters: cursorToGroupDto reads index 0 as id and index 1 as name.
	 */
	private static final String[] columsObserverGroupsTable =
			{ "id", "name" };

	/**
	 * CTOR
	 * 
	 * @param ctx
	 */
	public ObserverDataSource(Context ctx) {
		mContext = ctx;
		mDbHelper = SecurityNewsDBHelper.getHelper(mContext);
	}

	/**
	 * Fügt eine neue Gruppe mit einen definierten Namen zur Datenbank hinzu.
	 * 
	 * @param dto
	 *            Die Gruppe; ihre Id wird hier neu gesetzt.
	 */
	public void insertGroup(ObserverGroupDTO dto) {

		int maxGroupId;
		// All methods lock on the shared helper object. Java monitors are reentrant, so nested
		// calls such as getMaxGroupId below do not deadlock.
		synchronized (mDbHelper) {

			maxGroupId = getMaxGroupId();
			// Example: local stored ids 1..3 give maxGroupId 3. The new row is stored as 4 and the
			// DTO id becomes 4 - 100000 = -99996. With no local group the documented result 0
			// gives stored id 1.
			dto.groupId = (maxGroupId + 1) - ObserverDataSource.GROUP_ID_OFFSET;
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_ADD_GROUP);

			stmt.bindLong(1, maxGroupId + 1);
			stmt.bindString(2, dto.groupName);

			stmt.executeInsert();

			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Gruppe mit der Id: " + dto.groupId + " hinzugefügt. Name: " + dto.groupName);
	}

	/**
	 * Aktualisiert die lokale Id einer Gruppe, mit der vom Server
	 * uebergebenen Id.
	 * 
	 * @param localId
	 *            Lokale Gruppen-Id, die aktualisiert werden soll.
	 * @param dtoFromServer
	 *            DTO mit der neuen Gruppen-Id vom Server
	 */
	public void updateReceivedGroup(int localId, ObserverGroupDTO dtoFromServer) {

		String table = "observerGroups";
		String where = "id = ";
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id",
					dtoFromServer.groupId + ObserverDataSource.GROUP_ID_OFFSET);
			// Both ids are DTO ids and get the offset here. Only the group row changes;
			// observerClients.groupId is not touched by this method.
			db.update(table, values, where + (localId + ObserverDataSource.GROUP_ID_OFFSET), null);

			Logger.i(LOG_TAG, "SQLITE", "Gruppe aktualisiert. Alte Id: " + (localId + ObserverDataSource.GROUP_ID_OFFSET) + ". Neue Id: " + (dtoFromServer.groupId + ObserverDataSource.GROUP_ID_OFFSET));

			db.close();
		}
	}

	/**
	 * Fuegt alle uebergebenen Gruppen hinzu. Selbst wenn der Konflikt laut
	 * Constraint nicht entsteht, wird das vorherige Element ueberschrieben (CONFLICT_REPLACE).
	 * 
	 * @param groups
	 *            Gruppen, die hinzugefuegt werden sollen.
	 */
	public void insertReceivedGroups(ArrayList<ObserverGroupDTO> groups) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			long result;

			for (ObserverGroupDTO dto : groups) {

				cv.put("id", dto.groupId + ObserverDataSource.GROUP_ID_OFFSET);
				cv.put("name", dto.groupName);

				// CONFLICT_REPLACE overwrites an existing row with the same key, so receiving the
				// same server group twice leaves one row.
				result = db.insertWithOnConflict("observerGroups", null,
						cv, SQLiteDatabase.CONFLICT_REPLACE);
				Logger.i(LOG_TAG, "SQLITE", "Gruppe vom Server hinzugefügt: " + dto.groupId
						+ " (Id in SQLite: " + result + ") - " + dto.groupName);

				cv.clear();
			}
			db.close();
		}
	}

	/**
	 * Loescht eine Gruppe mit deren Clients anhand einer gegebenen Id.
	 * 
	 * @param id
	 *            Gruppen-Id fuer die beiden anderen Tabellen (Abzustimmen mit
	 *            einem Offset).
	 */
	public void removeGroup(int id) {

		int deleteCount = 0;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			int dbGroupId = id + ObserverDataSource.GROUP_ID_OFFSET;
			db.beginTransaction();
			try {

				// Scans are deleted first because the subquery finds them through the client rows
				// that the next statement removes. Reversing the order would orphan the scans.
				db.delete("observerClientScan", "machineId IN (SELECT id FROM observerClients WHERE groupId = ?)",
						new String[] { Integer.toString(dbGroupId) });
				deleteCount = db.delete("observerClients", "groupId = " + dbGroupId, null);
				db.delete("observerGroups", "id = " + dbGroupId, null);
				// Any exception skips this call, so endTransaction rolls back all three deletes
				// together.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Utilities.logError(LOG_TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}
			db.close();

			Logger.i(LOG_TAG, "SQLITE", "Gruppe (" + dbGroupId + ") gelöscht.");
		}
		// Stays 0 if the transaction failed before the client delete.
		Logger.i(LOG_TAG, "SQLITE", "-- Anzahl gelöschter Clients aus der Gruppe: " + deleteCount);
	}

	/**
	 * Liefert eine Gruppe anhand einer definierten Id zurueck.
	 * 
	 * @param groupId
	 *            Group-Id der Gruppe in der Tabelle.
	 * @return null Falls kein Group-Id zur uebergebenen existiert, ansonsten
	 *         DTO mit den Daten.
	 */
	public ObserverGroupDTO getGroupById(int groupId) {

		int groupState;
		ObserverGroupDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_GROUP_BY_ID +
					Integer.toString(groupId + ObserverDataSource.GROUP_ID_OFFSET), null);
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				dto = cursorToGroupDto(cr);
				// groupState: -1 none of the clients has a scan, 1 insecure, 0 end-of-life, 2
				// current. This is the same mapping as clientState in cursorToClientDto.
				if (dto.clientCount > 0) {
					int[] clientIds = getClientIdByGroupId(dto.groupId);
					if (clientIds != null) {

						groupState = ObserverGroupDTO.STATE_NUMBER_NO_STATE;
						for (int i = 0; i < clientIds.length; i++) {

							// Once one client is insecure the group stays insecure, so the
							// remaining clients are not queried.
							if (groupState == ObserverGroupDTO.STATE_NUMBER_INSECURE)
								break;
							SystemOverviewDTO sodto = getSystemOverviewByClientId(clientIds[i]);
							if (sodto != null) {
								if (sodto.countInsecure != 0) {
									groupState = ObserverGroupDTO.STATE_NUMBER_INSECURE;
								} else if (sodto.countEol != 0) {
									groupState = ObserverGroupDTO.STATE_NUMBER_EOL;
								} else if (groupState != ObserverGroupDTO.STATE_NUMBER_EOL) {
									groupState = ObserverGroupDTO.STATE_NUMBER_PATCHED;
								}
							}
						}
						dto.groupState = groupState;
					}
				}
			}
			db.close();
			cr.close();
		}

		if (dto != null)
			Logger.i(LOG_TAG, "SQLITE", dto.toString());

		return dto;
	}

	/**
	 * Ermittelt die groesste Id der lokal angelegten Gruppen. Also ohne die
	 * durch den Server hinzugefuegten Gruppen.
	 * 
	 * @return Hoechste Id einer lokal hinzugefuegten Gruppe oder 0, wenn keine
	 *         lokal hinzugefuegte Gruppe vorhanden ist.
	 */
	public int getMaxGroupId() {

		int maxGroupId;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_MAX_GROUP_ID, null);

			// MAX always yields one row, so moveToFirst succeeds even on an empty table.
			cr.moveToFirst();
			maxGroupId = cr.getInt(0);
			cr.close();
			db.close();
		}

		return maxGroupId;
	}

	/**
	 * Liefert alle in meiner SQLite-Datenbank gespeicherte Gruppen zurueck.
	 * 
	 * @return Gruppen-Liste mit allen Gruppen. Leere Liste falls keine
	 *         vorhanden.
	 */
	public List<ObserverGroupDTO> getAllGroups() {

		int groupState;
		List<ObserverGroupDTO> result = new ArrayList<ObserverGroupDTO>();
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// Reads every group, local and server, in table order; the order returned is set by
			// the sort below.
			Cursor cr = db.query("observerGroups", columsObserverGroupsTable, null, null,
					null, null, null);

			cr.moveToFirst();
			while (!cr.isAfterLast()) {

				ObserverGroupDTO dto = cursorToGroupDto(cr);
				if (dto.clientCount > 0) {
					int[] clientIds = getClientIdByGroupId(dto.groupId);
					if (clientIds != null) {

						groupState = ObserverGroupDTO.STATE_NUMBER_NO_STATE;
						for (int i = 0; i < clientIds.length; i++) {

							if (groupState == ObserverGroupDTO.STATE_NUMBER_INSECURE)
								break;
							SystemOverviewDTO sodto = getSystemOverviewByClientId(clientIds[i]);
							if (sodto != null) {
								if (sodto.countInsecure != 0) {
									groupState = ObserverGroupDTO.STATE_NUMBER_INSECURE;
								} else if (sodto.countEol != 0) {
									groupState = ObserverGroupDTO.STATE_NUMBER_EOL;
								} else if (groupState != ObserverGroupDTO.STATE_NUMBER_EOL) {
									groupState = ObserverGroupDTO.STATE_NUMBER_PATCHED;
								}
							}
						}
						dto.groupState = groupState;
						Logger.i(LOG_TAG, "SQLITE", "groupState " + groupState + " for group: " + dto.groupId);
					}
				}
				result.add(dto);
				cr.moveToNext();
			}

			if (result != null) {

				Logger.i(LOG_TAG, "SQLITE", result.size() + " Gruppen rausgeholt:");
				for (ObserverGroupDTO i : result) {
					Logger.i(LOG_TAG, "SQLITE", "\t- " + i.toString());
				}
			}

			cr.close();
			db.close();
		}

		// Final order comes from ObserverGroupDTO's compareTo.
		Collections.sort(result);

		return result;
	}

	/**
	 * Benennt eine bereits vorhandene Gruppe um.
	 * 
	 * @param groupId
	 *            Gruppen-Id der umzubenennende Gruppe.
	 * @param newName
	 *            Neuer Name der Gruppe.
	 */
	public void renameGroup(int groupId, String newName) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_RENAME_GROUP);

			stmt.bindString(1, newName);
			// groupId is a DTO id; the stored id is groupId plus the offset.
			stmt.bindLong(2, groupId + ObserverDataSource.GROUP_ID_OFFSET);

			stmt.executeInsert();

			db.close();
			stmt.close();

			Logger.i(LOG_TAG, "SQLITE", "Gruppe (" + groupId + ") umbenannt. Neuer Name: " + newName);
		}
	}

	/**
	 * Ermittelte einen Client und liefert dessen Gruppen-Id zurueck.
	 * 
	 * @param dbRowId
	 *            Die Id des Clients in der Tabelle.
	 * @return Gruppen-Id des Clients oder -1, wenn keine Gruppen-Id gefunden
	 *         wurde.
	 */
	public int getGroupIdForClient(int dbRowId) {

		// Also -1 when the client is found but its stored groupId is 99999, which is the ungrouped
		// marker.
		int result = -1;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.query("observerClients",
					new String[] { "groupId" },
					"id = ?",
					new String[] { Integer.toString(dbRowId) },
					null, null, null);

			if (cr.getCount() > 0) {

				cr.moveToFirst();
				result = cr.getInt(0) - ObserverDataSource.GROUP_ID_OFFSET;
			}
			db.close();
			cr.close();
		}

		return result;
	}

	/**
	 * Fuegt einen Client zur Datenbank hinzu.
	 * 
	 * @param dto
	 *            Der hinzuzufuegende Client
	 * @param origin
	 *            Nur zu Logging-Zwecken. Hier kann gesagt werden von wo der
	 *            Insert-Aufruf kommt.
	 */
	public void insertClient(ObserverClientDTO dto, String origin) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_ADD_CLIENT);
			// The -1 marker is stored as NULL, not as -1; cursorToClientDto maps NULL back to -1.
			if (dto.clientId.intValue() == CLIENT_NOT_SYNCED) {
				stmt.bindNull(1);
			} else {
				stmt.bindLong(1, dto.clientId.intValue());
			}
			stmt.bindString(2, dto.providerIdentifer);
			stmt.bindString(3, dto.clientName);
			stmt.bindLong(4, dto.provider);
			// dto.groupId is a DTO id. An ungrouped client with -1 is stored as 99999.
			stmt.bindLong(5, dto.groupId + ObserverDataSource.GROUP_ID_OFFSET);

			stmt.executeInsert();
			Logger.i(LOG_TAG, "SQLITE", "from " + origin + "] " + dto.toString() + " erfolgreich hinzugefügt.");

			db.close();
			stmt.close();
		}
	}

	/**
	 * Ueberprueft ob ein Client existiert.
	 * 
	 * @param clientProvId
	 *            Id in der Datenbank des Servers
	 * @return True, wenn existiert. False, wenn nicht vorhanden.
	 */
	public boolean existsClient(String clientProvId) {

		boolean existsClient;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.query("observerClients", null,
					"providerIdentifier = ?", new String[] { clientProvId },
					null, null, null);

			if (cr.getCount() > 0) {
				existsClient = true;
			} else {
				existsClient = false;
			}
			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Client exisitiert" + (existsClient ? "." : " nicht."));
		return existsClient;
	}

	/**
	 * Setzt für einen Client einen neuen Namen.
	 * 
	 * @param clientProvId
	 *            Id in der Datenbank des Servers.
	 * @param newName
	 *            Neuer Name des Clients.
	 */
	public void renameClient(String clientProvId, String newName) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_RENAME_CLIENT);

			stmt.bindString(1, newName);
			stmt.bindString(2, clientProvId);

			stmt.executeInsert();

			db.close();
			stmt.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Client mit Id " + clientProvId + " in \"" + newName + "\" umbenannt.");
	}

	/**
	 * Loescht einen Client mit seinen Ergebnissen aus den Systemuebersicht.
	 * 
	 * @param dto
	 *            Der zu loeschende Client.
	 */
	public void removeClient(ObserverClientDTO dto) {

		int count;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			SQLiteStatement stmt = db.compileStatement(STMT_REMOVE_CLIENT);

			try {

				stmt.bindString(1, dto.providerIdentifer);
				stmt.execute();

				count = 0;
				// A client with id -1 has no local id, so no scan can reference it through
				// machineId.
				if (dto.clientId.intValue() != CLIENT_NOT_SYNCED) {
					
					// Scans are keyed by the client's local id, not its providerIdentifier.
					count = db.delete("observerClientScan", "machineId = ?",
							new String[] { Integer.toString(dto.clientId.intValue()) });
				}
				
				db.setTransactionSuccessful();
				Logger.i(LOG_TAG, "SQLITE", "Client mit Id: " + dto.providerIdentifer + " gelöscht.");
				Logger.i(LOG_TAG, "SQLITE", (count == 0 ? "Kein" : count) + " Scan gelöscht.");

			} catch (Exception e) {
				Logger.e(LOG_TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}

			db.close();
			stmt.close();
		}
	}

	/**
	 * Löscht einen Client mit seinen Ergebnissen aus den Systemuebersicht.
	 * 
	 * @param clientDbId Die Client-ID in der Tabelle.
	 */
	public void removeClient(int clientDbId) {

		int scanResultCount;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				
				// Both deletes share one transaction, so a failure leaves the client and its scans
				// in place.
				db.delete("observerClients", "id = ?",
						new String[] { Integer.toString(clientDbId) });
				scanResultCount = db.delete("observerClientScan", "machineId = ?",
						new String[] { Integer.toString(clientDbId) });
				
				db.setTransactionSuccessful();
				Logger.i(LOG_TAG, "SQLITE", "Client mit Id: " + clientDbId + " gelöscht.");
				Logger.i(LOG_TAG, "SQLITE", (scanResultCount == 0 ? "Kein" : scanResultCount) + " Scan gelöscht.");
			} catch (Exception e) {
				Utilities.logError(LOG_TAG, e.getMessage());
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	/**
	 * Weist allen Clients einer Gruppe eine neue Gruppen-Id zu.
	 * 
	 * @param oldGroupDbId Alte Gruppen Id.
	 * @param newGroupDbId Neue Gruppen Id.
	 */
	public void updateClientGroupId(int oldGroupDbId, int newGroupDbId) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_UPDATE_CLIENT_GROUP_ID);

			// Both parameters are DTO group ids; the offset is added to each.
			stmt.bindLong(1, newGroupDbId + ObserverDataSource.GROUP_ID_OFFSET);
			stmt.bindLong(2, oldGroupDbId + ObserverDataSource.GROUP_ID_OFFSET);

			stmt.execute();
			stmt.close();
			db.close();

			Logger.i(LOG_TAG, "SQLITE", "Alte Id: " + oldGroupDbId + " neue Id: " + newGroupDbId);
		}
	}

	/**
	 * Fuegt alle uebergebenen Clients hinzu. Selbst wenn der Konflikt laut
	 * Constraint nicht entsteht, wird das vorherige Element ueberschrieben (CONFLICT_REPLACE).
	 * 
	 * @param clients
	 *            Clients, die hinzugefuegt werden sollen.
	 */
	public boolean insertReceivedClients(ArrayList<ObserverClientDTO> clients) {

		boolean insertSucceeded = true;
		int i = 0;
		synchronized (mDbHelper) {
			
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// One transaction for the whole list: an SQLException on any client rolls back every
			// client of this call and returns false.
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			try {
				
				for (ObserverClientDTO client : clients) {
					
					// clientId goes in as is, so a -1 marker is stored as -1 here, unlike
					// insertClient.
					cv.put("id", client.clientId);
					cv.put("providerIdentifier", client.providerIdentifer);
					cv.put("name", client.clientName);
					cv.put("provider", client.provider);
					cv.put("groupId", client.groupId + ObserverDataSource.GROUP_ID_OFFSET);

					db.insertWithOnConflict("observerClients", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					// Counts rows handed to SQLite. After a failure it holds the number reached
					// before the error, although nothing was kept.
					i++;
					cv.clear();
				}
				
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				insertSucceeded = false;
				Logger.e(LOG_TAG, "SQLITE", "Fehler beim Einfuegen der Clients ("
						+ e.getClass().getSimpleName() + "): " + e.getMessage());
			} finally {
				db.endTransaction();
			}
		}
		
		Logger.i(LOG_TAG, "SQLITE", (i == 0 ? "Keine neuen Clients hinzugefügt." : i + " Clients hinzugefügt."));
		return insertSucceeded;
	}

	/**
	 * @return Liefert alle Clients in der DB.
	 */
	public List<ObserverClientDTO> getAllClients() {

		ArrayList<ObserverClientDTO> result = new ArrayList<ObserverClientDTO>();
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.query("observerClients", columnsObserverClientsTable,
					null, null, null, null, null);

			// Checking getCount after moveToFirst keeps an empty cursor out of the loop.
			cr.moveToFirst();

			if (cr.getCount() > 0) {

				while (!cr.isAfterLast()) {

					// Each row triggers a further overview query for that client.
					ObserverClientDTO d = cursorToClientDto(cr);
					result.add(d);

					cr.moveToNext();
				}
			}

			cr.close();
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", (result == null ? 0 : result.size()) + " Clients rausgeholt.");
		return result;
	}

	/**
	 * Ermittelt die Anzahl der Clients, die zu einer bestimmten Gruppe gehoeren.
	 * 
	 * @param groupId
	 *            Gruppen-Id
	 * @return Anzahl an Clients
	 */
	public int getClientCountByGroupId(int groupId) {

		int count;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_CLIENT_COUNT_BY_GROUP_ID + String
					.valueOf(groupId + ObserverDataSource.GROUP_ID_OFFSET), null);

			cr.moveToFirst();
			count = cr.getInt(0);
			cr.close();
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", count + " Clients in Gruppe (" + groupId + ")");
		return count;

	}

	/**
	 * Liefert alle Clients, die zu einer bestimmten Gruppe gehoeren, zurueck.
	 * 
	 * @param groupId
	 *            Gruppen-Id
	 * @return Client-Liste, leer wenn keine vorhanden.
	 */
	public List<ObserverClientDTO> getClientsByGroupId(int groupId) {

		ArrayList<ObserverClientDTO> result = new ArrayList<ObserverClientDTO>();
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_CLIENTS_BY_GROUP_ID + Integer.toString(groupId
					+ ObserverDataSource.GROUP_ID_OFFSET), null);

			cr.moveToFirst();

			if (cr.getCount() > 0) {

				while (!cr.isAfterLast()) {

					ObserverClientDTO d = cursorToClientDto(cr);
					result.add(d);
					cr.moveToNext();
				}
			}

			cr.close();
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", (result == null ? 0 : result.size()) + " Clients mit der groupId " + groupId + " rausgeholt.");
		return result;
	}

	/**
	 * Liefert alle Client-Ids zu einer bestimmten Gruppe.
	 * 
	 * @param groupId
	 *            Gruppe mit einen definierten Geräten.
	 * @return Liste der Client-Ids oder null, wenn keine vorhanden.
	 */
	private int[] getClientIdByGroupId(int groupId) {

		// Stays null, not an empty array, when the group has no clients; callers check for null.
		int[] result = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.query("observerClients",
					new String[] { "id" },
					"groupId = ?",
					new String[] { Integer.toString(groupId + ObserverDataSource.GROUP_ID_OFFSET) },
					null, null, null);

			if (cr.getCount() > 0) {

				result = new int[cr.getCount()];
				cr.moveToFirst();
				int i = 0;
				while (!cr.isAfterLast()) {

					result[i] = cr.getInt(0);
					i++;
					cr.moveToNext();
				}
			}
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE",
				(result == null ? "Keine" : result.length) + " Clients gefunden.");
		return result;
	}

	/**
	 * Liefert einen Client anhand seiner Provider-Id.
	 * 
	 * @param clientVendorId
	 *            Provider-Id des Clients.
	 * @return null, wenn Client nicht vorhanden ist.
	 */
	public ObserverClientDTO getClientById(String clientVendorId) {

		ObserverClientDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// Bound as an argument, so the provider id can contain any characters.
			Cursor cr = db.rawQuery(STMT_GET_CLIENT_BY_ID, new String[]{ clientVendorId });
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				dto = cursorToClientDto(cr);
			}
			db.close();
			cr.close();
		}

		if (dto != null) {
			Logger.i(LOG_TAG, "SQLITE", "Client gefunden: " + dto.toString());
		} else {
			Logger.i(LOG_TAG, "SQLITE", "Client mit der Id " + clientVendorId + " nicht gefunden.");
		}
		return dto;
	}

	/**
	 * Liefert einen Client anhand seiner Id in der lokalen Tabelle.
	 * 
	 * @param clientDbId
	 *            Id des Clients in der Tabelle.
	 * @return null, wenn Client nicht vorhanden ist.
	 */
	public ObserverClientDTO getClientById(int clientDbId) {

		ObserverClientDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.query("observerClients",
					null, "id = ?",
					new String[] { Integer.toString(clientDbId) }, null, null, null);

			if (cr.getCount() > 0) {

				cr.moveToFirst();

				dto = cursorToClientDto(cr);
			}

			if (dto != null) {
				Logger.i(LOG_TAG, "SQLITE", "Client gefunden: " + dto.toString());
			} else {
				Logger.i(LOG_TAG, "SQLITE", "Client mit der Id " + clientDbId + " nicht gefunden.");
			}

			db.close();
			cr.close();
		}

		return dto;
	}

	/**
	 * @return Liefert alle Scans in der DB.
	 */
	public ArrayList<ScanResultDTO> getAllScans() {

		// Null, not an empty list, when the table is empty.
		ArrayList<ScanResultDTO> result = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.query("observerClientScan", null, null, null, null, null, null);
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				result = new ArrayList<ScanResultDTO>();
				while (!cr.isAfterLast()) {

					ScanResultDTO dto = cursorToScanResult(cr);
					result.add(dto);
					cr.moveToNext();
				}
			}

			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", (result != null ? result.size() : "Keine Scans") + " vorhanden");
		return result;
	}

	/**
	 * Fuegt alle uebergebenen Scans samt Produkten hinzu.
	 * 
	 * @param scans
	 *            Die hinzuzufuegenden Scans.
	 */
	public void insertScans(ArrayList<ScanResultDTO> scans) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement scanStmt = db.compileStatement(STMT_ADD_SCAN_RESULT);
			SQLiteStatement productStmt = db.compileStatement(STMT_ADD_PRODUCT);
			int i = 0;
			long timeBenchmark = System.currentTimeMillis();
			db.beginTransaction();
			try {

				int j;
				// Each scan first removes the machine's earlier scan rows, so a machine keeps only
				// the scan inserted last, even if one list holds two scans for it.
				for (ScanResultDTO dto : scans) {

					//Einträge für den Client löschen
					removeClientScan(db, dto.machine);

					//Scan Einträge
					scanStmt.bindLong(1, dto.id);
					scanStmt.bindLong(2, dto.machine);
					scanStmt.bindString(3, dto.dataRetrieved);
					scanStmt.bindLong(4, dto.systemOverview.countInsecure);
					scanStmt.bindLong(5, dto.systemOverview.countEol);
					scanStmt.bindLong(6, dto.systemOverview.countPatched);
					scanStmt.bindLong(7, dto.systemOverview.countTotal);
					scanStmt.bindLong(8, dto.systemOverview.lastFullScan);
					scanStmt.bindLong(9, dto.systemOverview.lastChange);
					scanStmt.execute();

					// Counts the products of the current scan, for the log only.
					j = 0;
					
					//Programme für den oben hinzugefügten Scan hinzufügen
					ContentValues cv = new ContentValues();
					for (ObserverClientProductDTO o : dto.products) {
						
						cv.put("productName", o.productName);
						cv.put("version", o.version);
						cv.put("stateNumber", o.stateNumber);
						cv.put("lastScanOfProgram", o.lastScanOfProgram);
						cv.put("vendorProductPage", o.vendorProductPage);
						// Paths are stored as one string joined with ";"; cursorToClientProductDto
						// splits them again.
						cv.put("path", getProductPath(o.paths));
						cv.put("scanId", dto.id);
						db.insertWithOnConflict("observerClientProduct", null,
								cv, SQLiteDatabase.CONFLICT_REPLACE);
						cv.clear();
						j++;
					}

					Logger.i(LOG_TAG, "SQLITE", "ScanResult hinzugefügt: " + dto.toString());
					Logger.i(LOG_TAG, "SQLITE", j + " Produkte hinzugefügt.");
					i++;
				}

				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Utilities.logError(LOG_TAG, e.getMessage());
			} finally {
				db.endTransaction();
				// Runs on success and on rollback, so the time always covers the whole batch.
				Logger.i(LOG_TAG, "SQLITE", "INSERT took: "
						+ (System.currentTimeMillis() - timeBenchmark) + " ms");
			}

			db.close();
			scanStmt.close();
			productStmt.close();

			Logger.i(LOG_TAG, "SQLITE", "insgesamt " + i + " hinzugefügt.");
		}
	}

	/**
	 * Löscht den Scan eines Clients.
	 * 
	 * @param db
	 *            Geöffnete Datenbank
	 * @param clientId
	 *            Die ID des Clients
	 */
	private void removeClientScan(SQLiteDatabase db, int clientId) {

		// Deletes by the client's local id, inside the caller's open transaction.
		int count = db.delete("observerClientScan", "machineId = ?",
				new String[] { Integer.toString(clientId) });
		Logger.i(LOG_TAG, "SQLITE", (count == 1 ? "Alter Scan wurde entfernt." : "Kein Scan vorhanden."));
	}

	/**
	 * Liefert die hoechste Scan-Id fuer einen Client zurueck.
	 * 
	 * @param db
	 *            Geoeffnete Datenbank
	 * @param clientId
	 *            Lokale Id des Clients
	 * @return Highest id or <b>-1</b> if the query returned no row.
	 */
	@SuppressWarnings("unused")
	private int getMaxScanIdForClient(SQLiteDatabase db, int clientId) {

		int result = -1;

		Cursor cr = db.rawQuery(STMT_GET_MAX_SCAN_ID_FOR_CLIENT, new String[] { Integer.toString(clientId) });
		if (cr.getCount() > 0) {

			cr.moveToFirst();
			result = cr.getInt(0);
		}

		Logger.i(LOG_TAG, (result == -1 ? "Kein Scan für " + clientId +
				" gefunden." : "max Scan-Id für " + clientId + " ist " + result));
		return result;
	}

	/**
	 * Ermittelt alle Produkte eines bestimmten Clients.
	 * 
	 * @param clientDbId
	 *            Id des Clients
	 * @return Liste aller vorhandenen Produkte.
	 */
	public List<ObserverClientProductDTO> getProductsByClientId(int clientDbId) {

		// Empty list when the client has no scan or no products.
		List<ObserverClientProductDTO> result = new ArrayList<ObserverClientProductDTO>();
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_PRODUCTS_BY_CLIENT_ID, new String[] { Integer.toString(clientDbId) });

			cr.moveToFirst();
			while (!cr.isAfterLast()) {

				result.add(cursorToClientProductDto(cr));
				cr.moveToNext();
			}

			cr.close();
			db.close();
		}

		// Final order comes from ObserverClientProductDTO's compareTo.
		Collections.sort(result);

		Logger.i(LOG_TAG, "SQLITE", result.size() + " Produkte gefunden.");
		return result;
	}

	/**
	 * Liefert eine Uebersicht ueber den Client wieder. Nur verwendet, wenn man
	 * nunmal auch die Uebersicht braucht.
	 * 
	 * @param clientDbId
	 *            Client-Id
	 * @return SystemOverviewDTO oder null, wenn der Client noch nicht gescanned
	 *         wurde.
	 */
	public SystemOverviewDTO getSystemOverviewByClientId(int clientDbId) {

		SystemOverviewDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_SYSTEMOVERVIEW_BY_CLIENT_ID,
					new String[] { Integer.toString(clientDbId) });

			// No scan row means the client was never scanned, so null is returned.
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				dto = cursorToSystemOverviewDto(cr);
			}

			cr.close();
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Systemübersicht für Client " + clientDbId + (dto != null ? " gefunden." : " nicht gefunden."));
		return dto;
	}

	public ScanResultDTO getScanResultByClientId(int clienId) {

		ScanResultDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_SCAN_RESULT_BY_CLIENT_ID, new String[] { Integer.toString(clienId) });
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				dto = cursorToScanResult(cr);
			}

			db.close();
		}

		return dto;
	}

	/**
	 * Gets all observed products.
	 * 
	 * @return A set containing all product names. DISTINCT.
	 */
	public HashSet<String> getAllObservedProductNames() {

		// Null, not an empty set, when no product exists. The query uses DISTINCT, so each name
		// appears once.
		HashSet<String> result = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.query(true, "observerClientProduct",
					new String[] { "productName" }, null, null, null, null, null, null);

			if (cr.getCount() > 0) {

				result = new HashSet<String>();
				cr.moveToFirst();
				while (!cr.isAfterLast()) {

					result.add(cr.getString(0));
					cr.moveToNext();
				}
			}

			Logger.i(LOG_TAG, "SQLITE", (result != null ? result.size() + " Produkte gefunden." : "Keine Produkte gefunden"));

			db.close();
			cr.close();

			return result;
		}
	}

	/**
	 * Jobs
	 */

	public void insertObserverJob(String objectId, int jobType, int objectType) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_ADD_OBSERVER_JOB);
			// New job id is the current maximum plus 1. An empty table, documented as max 0, gives
			// id 1. The count query after the lock only logs the number of jobs.
			stmt.bindLong(1, getMaxObserverJobId() + 1);
			stmt.bindString(2, objectId);
			stmt.bindLong(3, jobType);
			stmt.bindLong(4, objectType);
			stmt.execute();

			db.close();
			stmt.close();

			Logger.i(LOG_TAG, "SQLITE", "Job hinzugefügt - Objekt-Id: " + objectId
					+ " - Job-Typ: " + jobType
					+ " objectType: " + (objectType == 1 ? "Client" : "Gruppe"));
		}

		getObserverJobCount();
	}

	public ObserverJobDTO getNextObserverJob() {

		ObserverJobDTO dto = null;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			// Takes the job with the lowest id, or null when the table is empty.
			Cursor cr = db.rawQuery(STMT_GET_NEXT_OBSERVER_JOB, null);
			if (cr.getCount() > 0) {

				cr.moveToFirst();
				dto = cursorToJobDto(cr);
			}

			cr.close();
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", (dto != null ? dto.toString() : "kein Job vorhanden"));
		return dto;
	}

	public void removeObserverJob(int jobId) {

		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			SQLiteStatement stmt = db.compileStatement(STMT_REMOVE_OBSERVER_JOB);

			stmt.bindLong(1, jobId);
			stmt.execute();

			db.close();
			stmt.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Job mit der Id: " + jobId + " entfernt.");
		getObserverJobCount();
	}

	public void removeObserverJobByObjectId(String objectId) {

		int count;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			count = db.delete("observerJobs", "objectId = ?", new String[] { objectId });

			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE",
				(count == 0 ? "Kein Job für " + objectId + " gefunden." : "Job für " + objectId + " entfernt.)"));
		getObserverJobCount();
	}

	/**
	 * Used after every change to the job table to log the remaining number of jobs.
	 */
	public int getObserverJobCount() {

		int result;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_OBSERVER_JOB_COUNT, null);

			cr.moveToFirst();
			result = cr.getInt(0);

			db.close();
			cr.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Anzahl Jobs: " + result);
		return result;
	}

	/**
	 * Ermittelt die hoechste Id in der Job-Tabelle.
	 * 
	 * @return Id oder <i>0</i> wenn Tabelle leer ist.
	 */
	private int getMaxObserverJobId() {

		int maxJobId;
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cr = db.rawQuery(STMT_GET_MAX_OBSERVER_JOB_ID, null);

			cr.moveToFirst();
			maxJobId = cr.getInt(0);
			cr.close();
		}

		return maxJobId;
	}

	/**
	 * Remove all Observer-Data from SQLite.
	 */
	public void removeAllData() {

		// Unlike removeInitData, this also empties observerJobs.
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.delete("observerClientProduct", null, null);
			db.delete("observerClientScan", null, null);
			db.delete("observerClients", null, null);
			db.delete("observerGroups", null, null);
			db.delete("observerJobs", null, null);

			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Alle Observer-Daten wurden gelöscht.");
	}

	/**
	 * Remove all entries from all Observer-related tables, except
	 * the job table.
	 */
	public void removeInitData() {

		/*
		 * Remove all scan and client data, because the initial request was not
		 * complete.
		 */
		synchronized (mDbHelper) {

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// observerJobs is left untouched, so jobs queued before the failed initial fetch are kept.
			db.delete("observerClientProduct", null, null);
			db.delete("observerClientScan", null, null);
			db.delete("observerClients", null, null);
			db.delete("observerGroups", null, null);
			db.close();
		}

		Logger.i(LOG_TAG, "SQLITE", "Daten des fehlerhaften initalen Abruf wurden gelöscht.");
	}

	/**
	 * Liefert ein ClientDTO. <b>ACHUNG:</b> Die groupId wird um einen Offset
	 * vermindert!!
	 * 
	 * @param cr
	 *            Cursor, der auf der entsprechenden Row steht.
	 * @return eine ClientDTO auf die Eintraege aus dem Cursor.
	 */
	private ObserverClientDTO cursorToClientDto(Cursor cr) {

		ObserverClientDTO dto = new ObserverClientDTO();

		// Maps a NULL id back to the -1 marker that insertClient turns into NULL.
		dto.clientId = cr.isNull(0) ? CLIENT_NOT_SYNCED : cr.getInt(0);
		dto.providerIdentifer = cr.getString(1);
		dto.clientName = cr.getString(2);
		dto.provider = cr.getInt(3);
		// Example: stored 100007 gives 7; stored 99999 gives -1.
		dto.groupId = cr.getInt(4) - ObserverDataSource.GROUP_ID_OFFSET;

		// Runs one more query per client. A client without a scan keeps the DTO's default
		// systemOverview and clientState.
		SystemOverviewDTO systemOverview = getSystemOverviewByClientId(dto.clientId);
		if (systemOverview != null) {
			dto.systemOverview = systemOverview;
			// 1 = unsicher, 0 = End-of-Life, 2 = aktuell
			dto.clientState = systemOverview.countInsecure != 0 ? ObserverClientDTO.CLIENT_STATE_INSECURE :
					systemOverview.countEol != 0 ? ObserverClientDTO.CLIENT_STATE_EOL : ObserverClientDTO.CLIENT_STATE_PATCHED;
		}

		return dto;
	}

	/**
	 * Erzeugt einen ScanResultDTO aus dem Cursorinhalt.
	 * 
	 * @param cr
	 *            Cursor, der auf der entsprechenden Row steht.
	 * @return Eine ScanResultDTO mit den aktuellen Scandaten.
	 */
	private ScanResultDTO cursorToScanResult(Cursor cr) {

		ScanResultDTO dto = new ScanResultDTO();

		// Only id, machineId and dataRetrieved are read; the counters stay at the DTO defaults.
		dto.id = cr.getInt(0);
		dto.machine = cr.getInt(1);
		dto.dataRetrieved = cr.getString(2);

		return dto;
	}

	/**
	 * Liefert eine DTO mit den Gruppendaten zurueck.
	 * 
	 * @param cr
	 *            Cursor, der auf der entsprechenden Row steht.
	 * @return Die ObserverGroupDTO mit den uebergebenen Daten.
	 */
	private ObserverGroupDTO cursorToGroupDto(Cursor cr) {

		ObserverGroupDTO dto = new ObserverGroupDTO();

		// Example: stored 100007 gives 7, a server group. Stored 4 gives -99996, a local group.
		dto.groupId = cr.getInt(0) - ObserverDataSource.GROUP_ID_OFFSET;
		dto.groupName = cr.getString(1);
		dto.clientCount = getClientCountByGroupId(dto.groupId);
		// Only positive DTO ids count as synced, which is exactly the groups stored above the
		// offset.
		dto.isSynced = dto.groupId > 0;
		// -1 until a caller derives the state from the clients' scans.
		dto.groupState = ObserverGroupDTO.STATE_NUMBER_NO_STATE;

		return dto;
	}

	/**
	 * Liefert die Json-Job-DTO.
	 * 
	 * @param cr
	 *            Der Cursor, der das Objekt enthaelt.
	 * @return Json-Job-DTO
	 */
	private ObserverJobDTO cursorToJobDto(Cursor cr) {

		ObserverJobDTO dto = new ObserverJobDTO();

		// Column order is id, objectId, jobType, objectType, the same order STMT_ADD_OBSERVER_JOB
		// binds.
		dto.jobId = cr.getInt(0);
		dto.objectId = cr.getString(1);
		dto.jobType = cr.getInt(2);
		dto.objectType = cr.getInt(3);

		return dto;
	}

	/**
	 * Liefert ein Produkt-DTO zurück.
	 * 
	 * @param cr
	 *            Cursor, der auf der entsprechenden Row steht.
	 * @return ClientProductDTO
	 */
	private ObserverClientProductDTO cursorToClientProductDto(Cursor cr) {

		ObserverClientProductDTO dto = new ObserverClientProductDTO();

		// Indices assume productName, version, stateNumber, lastScanOfProgram, vendorProductPage,
		// path as the first six columns of observerClientProduct.
		dto.productName = cr.getString(0);
		dto.version = cr.getString(1);
		dto.stateNumber = cr.getInt(2);
		dto.lastScanOfProgram = cr.getInt(3);
		dto.vendorProductPage = cr.getString(4);
		// String.split drops trailing empty strings. "a;b;" gives ["a", "b"], and the "" stored
		// for no paths gives [""]. A path that contains ";" comes back as two entries.
		dto.paths = cr.getString(5).split(";");

		return dto;
	}

	/**
	 * Liefert eine System-Uebersichts-DTO zurueck.
	 * 
	 * @param cr
	 *            Cursor, der auf der entsprechenden Row steht.
	 * @return SystemOverviewDTO
	 */
	private SystemOverviewDTO cursorToSystemOverviewDto(Cursor cr) {

		SystemOverviewDTO dto = new SystemOverviewDTO();
		// Indices follow the select list of STMT_GET_SYSTEMOVERVIEW_BY_CLIENT_ID, not the table's
		// column order.
		dto.countInsecure = cr.getInt(0);
		dto.countEol = cr.getInt(1);
		dto.countPatched = cr.getInt(2);
		dto.countTotal = cr.getInt(3);
		dto.lastFullScan = cr.getInt(4);
		dto.lastChange = cr.getInt(5);

		return dto;
	}

	/**
	 * Joins with a trailing separator: ["a", "b"] gives "a;b;", and an empty array gives "".
	 */
	private String getProductPath(String[] entries) {

		String result = "";
		for (String s : entries) {

			result += (s + ";");
		}

		return result;
	}
}
