/*
 * Keeps one SQLite-backed table of cached server connections, one row per (id_org, id_disp) pair,
 * and converts rows to and from CachedInstance objects. Callers get the shared instance, call open
 * with a Context before anything else, and may close it later. While the database is not open,
 * every read and write method does nothing, and getConnections returns an empty Vector. All
 * database access is serialised on one lock object, and each write runs in its own transaction, so
 * a thrown exception rolls that write back. The inner helper creates the table and, on a schema
 * upgrade, drops and rebuilds it, which discards the cached rows.
 */
package ru.calbeto.maximaclient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import org.json.JSONException;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class ConnectionsStore {

	/**
	 * Created lazily by getInstance; volatile so that a reference written under the class lock is
	 * seen by other threads.
	 */
	static volatile ConnectionsStore instance;
	
	ConnectionsDbHelper dbHelper;
	
	/**
	 * Null until open and again after close; every other method checks whether database is null to
	 * decide whether to act.
	 */
	SQLiteDatabase database;

	/**
	 * Guards dbHelper, database and context; each public method that touches the database holds it
	 * for the whole operation.
	 */
	volatile Object lock = new Object();

	Context context;

	/**
	 * Class-level synchronization means only one instance is created even if several threads make
	 * the first call at once; the instance does nothing useful until open is called.
	 */
	public static final synchronized ConnectionsStore getInstance() {
		if (instance == null) {
			instance = new ConnectionsStore();
		}
		return instance;
	}

	private ConnectionsStore() {
	}

	/**
	 * Only the first call after construction or after close takes effect; later calls keep the
	 * existing helper and ignore the new Context. Context must be assigned before the helper is
	 * built, because the helper's onCreate reads it for the debug-mode check, and
	 * getWritableDatabase may run onCreate or onUpgrade synchronously.
	 */
	public void open(Context context) {
		synchronized (lock) {
			if (dbHelper == null) {
				this.context = context;
				dbHelper = new ConnectionsDbHelper(context);
				database = dbHelper.getWritableDatabase();
			}
		}
	}

	/**
	 * Can be called repeatedly, since null fields are skipped; resetting both fields lets a later
	 * open start again.
	 */
	public void close() {
		synchronized (lock) {
			if (dbHelper != null) {
				dbHelper.close();
			}
			if (database != null) {
				database.close();
			}
			dbHelper = null;
			database = null;
		}
	}

	/**
	 * Returns a new Vector on each call; it is empty when the store is closed or the table has no
	 * rows.
	 */
	public Vector<CachedInstance> getConnections() {
		Vector<CachedInstance> result = new Vector<CachedInstance>();
		synchronized (lock) {
			if (database != null) {
				Cursor cursor = database.query(TABLE_CACHED_SERVERS, null, null,
						null, null, null, null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						// Column positions are looked up once, by name, because the query selects
						// all columns in the order set by the create statement.
						int ordOrgId = cursor.getColumnIndex(CN_ORGID);
						int ordDispId = cursor.getColumnIndex(CN_DISPID);
						int ordAddress = cursor.getColumnIndex(CN_ADDRESS);
						int ordLatitude = cursor.getColumnIndex(CN_LATITUDE);
						int ordLongitude = cursor.getColumnIndex(CN_LONGITUDE);
						int ordMaxdistance = cursor.getColumnIndex(CN_MAXDISTANCE);
						cursor.getColumnIndex(CN_VALID_UNTIL);
						int ordTimestamp = cursor.getColumnIndex(CN_TIMESTAMP);	
						int ordBonusFactor = cursor.getColumnIndex(CN_BONUS_FACTOR);	
						int ordRetryCount = cursor.getColumnIndex(CN_RETRY_COUNT);	
						int ordExtras = cursor.getColumnIndex(CN_EXTRA_PARAMS);	
						while (true) {
							// Each field is read with the getter that matches how it was stored:
							// ids and radius as int, coordinates and the rating as float, and the
							// timestamp as long.
							CachedInstance any = new CachedInstance(cursor
									.getInt(ordOrgId), cursor.getInt(ordDispId),
									cursor.getString(ordAddress), new GeoPoint2(cursor
											.getFloat(ordLatitude), cursor
											.getFloat(ordLongitude)), cursor
											.getInt(ordMaxdistance), cursor
											.getLong(ordTimestamp), cursor
											.getFloat(ordBonusFactor));
										any.setRetryCount(cursor
											.getInt(ordRetryCount));
									String value = cursor.getString(ordExtras);
									try {
										// A blank or null extras column leaves the instance
										// without params; only text that is present but is not
										// valid JSON drops the row.
										if(!StringUtils.isBlank(value)) {
											any.setParams(new CachedInstance.ExtraParams(value));
										}
										// записи с неразборчивыми параметрами пропускаются
										result.add(any);
									} catch (JSONException e) {
										LogUtils.logError(e);
									}
								if (!cursor.moveToNext()) {
									break;
								}
							}
					}
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces the whole table with content inside one transaction: all rows are deleted first,
	 * then each entry is inserted. Entries with a blank serverAddress are dropped, and an entry
	 * whose params fail to serialise is logged and skipped while the rest are still written. If
	 * insertOrThrow fails, its SQLException escapes before setTransactionSuccessful, so
	 * endTransaction rolls back and the previous rows remain.
	 */
	public void replaceConnections(Vector<CachedInstance> content) {
		synchronized (lock) {
			if (database != null) {
				database.beginTransaction();
				try {
					int i = database.delete(TABLE_CACHED_SERVERS, null, null);
					if(AppConfig.isDebugMode(context)) {
						LogUtils.logDebugIfEnabled("--- removed " + i + " old connections from Connections---");		
					}
					for (CachedInstance any : content) {
						if(StringUtils.isBlank(any.serverAddress)) {
							continue;
						}
						try {
						ContentValues cv = new ContentValues();
						cv.put(CN_ORGID, any.cityId);
						cv.put(CN_DISPID, any.zoneId);
						cv.put(CN_ADDRESS, any.serverAddress);
						cv.put(CN_LATITUDE, any.getCoords().latitude);
						cv.put(CN_LONGITUDE, any.getCoords().longitude);
						cv.put(CN_MAXDISTANCE, any.getMaxDistance());
						cv.put(CN_BONUS_FACTOR, any.getRating());
						cv.put(CN_RETRY_COUNT, any.getRetryCount());
						// An empty string, not null, marks absent params; getConnections treats a
						// blank value as no params.
						cv.put(CN_EXTRA_PARAMS, any.hasParams() ? any.getParams().toJson() : "");
						database.insertOrThrow(TABLE_CACHED_SERVERS, null, cv);			
						} catch (JSONException e) {
							LogUtils.logError(e);
						}
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Works as an upsert keyed by (cityId, zoneId): the matching rows are deleted and one new row
	 * is inserted in a single transaction. Nothing happens when the store is closed or
	 * serverAddress is blank. A JSONException from serialising params is thrown before the insert
	 * and leaves the transaction unmarked, so the delete is rolled back and the old row is kept;
	 * the exception is then logged outside the lock.
	 */
	public void saveConnection(CachedInstance connection) {
		try {
			synchronized (lock) {
				if (database != null && !StringUtils.isBlank(connection.serverAddress)) {
					database.beginTransaction();
					try {
						// The ids are bound as string arguments, and SQLite compares them with the
						// integer columns as numbers.
						int i = database.delete(TABLE_CACHED_SERVERS, String.format("%s=? and %s=?", CN_ORGID, CN_DISPID), new String[]{String.valueOf(connection.cityId), String.valueOf(connection.zoneId)});
						if(AppConfig.isDebugMode(context)) {
							LogUtils.logDebugIfEnabled(String.format("--- removed " + i + " old connection from Connections (id_org=%d, id_disp=%d) before add---", connection.cityId, connection.zoneId));		
						}
							ContentValues cv = new ContentValues();
							cv.put(CN_ORGID, connection.cityId);
							cv.put(CN_DISPID, connection.zoneId);
							cv.put(CN_ADDRESS, connection.serverAddress);
							cv.put(CN_LATITUDE, connection.getCoords().latitude );
							cv.put(CN_LONGITUDE, connection.getCoords().longitude);
							cv.put(CN_MAXDISTANCE, connection.getMaxDistance() );
							cv.put(CN_TIMESTAMP, connection.getCreatedMillis());
							cv.put(CN_BONUS_FACTOR, connection.getRating());
							cv.put(CN_RETRY_COUNT, connection.getRetryCount());
							cv.put(CN_EXTRA_PARAMS, connection.hasParams() ? connection.getParams().toJson() : "");
							long id = database.insertOrThrow(TABLE_CACHED_SERVERS, null, cv);			
							if(AppConfig.isDebugMode(context)) {
								LogUtils.logDebugIfEnabled(String.format("--- added id=" + id + " connection to Connections (id_org=%d, id_disp=%d)---", connection.cityId, connection.zoneId ));		
							}
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			}
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
	}
	
	/**
	 * Removes every row with the given (cityId, zoneId); finding no match is not an error.
	 */
	public void deleteConnection(CachedInstance connection) {
		synchronized (lock) {
			if (database != null) {
				database.beginTransaction();
				try {
					int id = database.delete(TABLE_CACHED_SERVERS, String.format("%s=? and %s=?", CN_ORGID, CN_DISPID), new String[]{String.valueOf(connection.cityId), String.valueOf(connection.zoneId)});			
					if(AppConfig.isDebugMode(context)) {
						LogUtils.logDebugIfEnabled(String.format("--- removed " + id + " old connection from Connections (id_org=%d, id_disp=%d)---", connection.cityId, connection.zoneId ));		
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Rewrites only the extras column of rows that match (cityId, zoneId) and never inserts, so
	 * with no matching row the call changes nothing. A JSON failure rolls the update back and is
	 * logged.
	 */
	public void updateExtraParams(CachedInstance connection) {
		try {
			synchronized (lock) {
				if (database != null) {
					database.beginTransaction();
					try {
						ContentValues cv = new ContentValues();
						cv.put(CN_EXTRA_PARAMS, connection.hasParams() ? connection.getParams().toJson() : "");
						int id = database.update(TABLE_CACHED_SERVERS, cv, String.format("%s=? and %s=?", CN_ORGID, CN_DISPID), new String[]{String.valueOf(connection.cityId), String.valueOf(connection.zoneId)});			
						if(AppConfig.isDebugMode(context)) {
							LogUtils.logDebugIfEnabled(String.format("--- updated " + id + " connection extra_params from Connections (id_org=%d, id_disp=%d)---", connection.cityId, connection.zoneId ));		
						}
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			}
		} catch (JSONException e) {
			LogUtils.logError(e);
		}
	}

	/**
	 * The same wipe that replaceConnections does as its first step, with nothing inserted
	 * afterwards.
	 */
	public void clearConnections() {
		synchronized (lock) {
			if (database != null) {
				database.beginTransaction();
				try {
					int i = database.delete(TABLE_CACHED_SERVERS, null, null);
					if(AppConfig.isDebugMode(context)) {
						LogUtils.logDebugIfEnabled("--- removed " + i + " old connections from Connections---");		
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
	}

	/**
	 * These column names are part of the stored schema; renaming one makes getColumnIndex fail on
	 * existing databases until the version is raised and the table is rebuilt.
	 */
	public final static String TABLE_CACHED_SERVERS = "table_connections";

	public static final String CN_ORGID = "id_org";
	public static final String CN_DISPID = "id_disp";
	public static final String CN_ADDRESS = "address";
	public static final String CN_LATITUDE = "lat";
	public static final String CN_LONGITUDE = "lon";
	public static final String CN_MAXDISTANCE = "radius_meters";
	public static final String CN_VALID_UNTIL = "valid_until";
	public static final String CN_TIMESTAMP = "cached_timestamp";
	public static final String CN_BONUS_FACTOR = "bonuses_factor";
	public static final String CN_RETRY_COUNT = "addr_search_mode";
	public static final String CN_EXTRA_PARAMS = "extra_params";

	/**
	 * Declared as an inner, non-static class so its callbacks can read the outer store's context
	 * field for the debug check.
	 */
	class ConnectionsDbHelper extends SQLiteOpenHelper {

		public ConnectionsDbHelper(Context context) {
			// Version 4; raising this number makes the framework call onUpgrade on existing
			// databases, which drops the table.
			super(context, "db_connections", null, 4);
		}

		/**
		 * Creates the full current schema. The autoincrement id is never read by the store; rows
		 * are identified by (id_org, id_disp) instead.
		 */
		void createTable(final SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_CACHED_SERVERS + " (" + "id integer  primary key autoincrement,"
					+ CN_ORGID + " integer," + CN_DISPID 
					+ " integer,"
					+ CN_RETRY_COUNT + " integer,"
					+ CN_VALID_UNTIL + " integer,"
					+ CN_ADDRESS + " text," + CN_LATITUDE
					+ " real," + CN_LONGITUDE + " real,"
					+ CN_BONUS_FACTOR + " real,"
					+ CN_MAXDISTANCE +  " integer,"
					+ CN_TIMESTAMP +  " integer,"
					+ CN_EXTRA_PARAMS +  " text"
					+ ");");
		}
		
		@Override
		public void onCreate(final SQLiteDatabase db) {
			if (AppConfig.isDebugMode(context)) {
				LogUtils.logDebugIfEnabled("--- onCreate database for Connections---");
			}

			createTable(db);
		}

		/**
		 * Every branch drops the table and recreates it, so cached connections are lost on
		 * upgrade. The 1-to-2 branch builds a table without the retry and extras columns, the
		 * version 3 branch adds the retry column but still has no extras, and the version 4 branch
		 * uses createTable to build the full schema. Any other version pair changes nothing.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			if((oldVersion == 1 && newVersion == 2)) {
				db.beginTransaction();
				try {
					try {
						// A failed drop, for example when the table is missing, is only logged, so
						// the create statement still runs inside the transaction.
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogUtils.logError(e);
					}
					db.execSQL("create table " + TABLE_CACHED_SERVERS + " (" + "id integer  primary key autoincrement,"
							+ CN_ORGID + " integer," + CN_DISPID 
							+ " integer,"
							+ CN_VALID_UNTIL + " integer,"
							+ CN_ADDRESS + " text," + CN_LATITUDE
							+ " real," + CN_LONGITUDE + " real,"
							+ CN_BONUS_FACTOR + " real,"
							+ CN_MAXDISTANCE +  " integer,"
							+ CN_TIMESTAMP +  " integer"
							+ ");");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} else if(newVersion == 3) {
				db.beginTransaction();
				try {
					try {
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogUtils.logError(e);
					}
					db.execSQL("create table " + TABLE_CACHED_SERVERS + " (" + "id integer  primary key autoincrement,"
							+ CN_ORGID + " integer," + CN_DISPID 
							+ " integer,"
							+ CN_RETRY_COUNT + " integer,"
							+ CN_VALID_UNTIL + " integer,"
							+ CN_ADDRESS + " text," + CN_LATITUDE
							+ " real," + CN_LONGITUDE + " real,"
							+ CN_BONUS_FACTOR + " real,"
							+ CN_MAXDISTANCE +  " integer,"
							+ CN_TIMESTAMP +  " integer"
							+ ");");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} else if(newVersion == 4) {
				db.beginTransaction();
				try {
					try {
						db.execSQL("drop table table_connections");
					} catch (Exception e) {
						LogUtils.logError(e);
					}
					createTable(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
