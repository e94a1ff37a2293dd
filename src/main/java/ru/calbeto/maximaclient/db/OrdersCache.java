/*
 * Stores orders in SQLite as JSON text in orders_info, with two side tables keyed by the same
 * ident string: orders_info_cp holds a PriceList and orders_info_b holds bonus figures. init must
 * run once with a Context; until then getInstance returns null. Reads of the whole order list go
 * through an in-memory Vector that is filled from orders_info on first use and dropped after each
 * write to that table, so the next read reloads it. Database work is serialised by locking on the
 * database object and cache access by cacheLock. Where both locks are held, as in loadOrders, the
 * database lock is taken first.
 */
package ru.calbeto.maximaclient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.order.OrderNotifications;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.price.PriceList;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class OrdersCache extends SQLiteOpenHelper {

	static volatile OrdersCache instance;
	
	SQLiteDatabase database;
	
	Context context;
	
	/**
	 * Null means not loaded. It stays null after a load that finds no rows, so each later read
	 * runs the query again; if rows exist but none parse, it becomes an empty Vector.
	 */
	Vector<Order> cachedOrders = null;
	
	Object cacheLock = new Object();
	
	/**
	 * Opens the writable database at once, so onCreate or onUpgrade runs during init.
	 */
	private OrdersCache(Context context) {
		super(context, "orders_cache", null, 2);
		this.context = context;
		database = getWritableDatabase();
	}
	
	public static final synchronized OrdersCache getInstance() {
	    return instance;
	  }

	  /**
	   * Each call builds a new instance and replaces the shared one.
	   */
	  public static void init(Context context) {
	    instance = new OrdersCache(context);
	  }
	
	/**
	 * Passing true gives only active orders and false gives only orders that are not active,
	 * because freeOnly is the negation of activeOnly.
	 */
	public Vector<Order> getOrders(boolean activeOnly) {
		return loadOrders(activeOnly, !activeOnly);
	}

	/**
	 * Passing both flags as true returns every cached order; passing both as false returns an
	 * empty Vector, as does a null database. The returned orders are the same objects held in the
	 * cache, so changing one changes what later reads see until the cache is dropped.
	 */
	public Vector<Order> loadOrders(boolean activeOnly, boolean freeOnly) {
		Vector<Order> result = new Vector<Order>();
		if (database != null) {
			synchronized (database) {
				synchronized (cacheLock) {
					if(cachedOrders == null) {
						Cursor cursor = database.rawQuery("SELECT " + TABLE_IDENT + ", " + TABLE_STATE + ", " + TABLE_ADDRS
								+ ", " + TABLE_CONTENT + ", " + TABLE_HASH + ", " + TABLE_TYPE
								+ " FROM orders_info", null);
						try {
							if (cursor != null && cursor.moveToFirst()) {
								cursor.getColumnIndex(TABLE_IDENT);
								int stateOrdinal = cursor.getColumnIndex(TABLE_STATE);
								int typeOrdinal = cursor.getColumnIndex(TABLE_TYPE);
								cursor.getColumnIndex(TABLE_ADDRS);
								int contentOrdinal = cursor.getColumnIndex(TABLE_CONTENT);
								cursor.getColumnIndex(TABLE_HASH);
		
								while (true) {
									OrderNotifications.getStateByCode(cursor.getInt(stateOrdinal));
									int type = cursor.getInt(typeOrdinal);
									
									if(cachedOrders == null) {
										cachedOrders = new Vector<Order>();
									}
									
									// Rows with an unknown type or JSON that fails to parse are
									// left out of the cache.
									Order any = parseOrder(type, cursor.getString(contentOrdinal));
									if(any != null) {
										cachedOrders.add(any);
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
					if (cachedOrders != null) {
						for(Order any : cachedOrders) {
							if (activeOnly && OrderNotifications.isActiveOrder(any)) {
								result.add(any);
							}
							if (freeOnly && !OrderNotifications.isActiveOrder(any)) {
								result.add(any);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Type 0 builds an Order and type 1 an Order2 from the stored JSON. Any other type, or a
	 * JSONException (which is logged), gives null.
	 */
	Order parseOrder(int type, String content) {
		switch(type) {
		case 0:
			try {
				return new Order(new JSONObject(content));
			} catch (JSONException e) {
				LogUtils.logError(e);
			}
			break;
		case 1:
			try {
				return new Order2(new JSONObject(content));
			} catch (JSONException e) {
				LogUtils.logError(e);
			}
			break;
		}
		
		return null;
	}
	
	/**
	 * Scans all rows, parsing each ident, and stops at the first row whose Trip matches orderId.
	 * With activeOnly set, a match that is not active gives null instead of moving on to later
	 * rows.
	 */
	private Order findOrderInDb(boolean activeOnly, Trip orderId) {
		Order result = null;
		synchronized (database) {
			Cursor cursor = database.rawQuery("SELECT " + TABLE_IDENT + ", " + TABLE_STATE + ", " +  
					  TABLE_ADDRS + ", " + TABLE_CONTENT + ", " + TABLE_HASH
					+ ", " + TABLE_TYPE + " FROM orders_info", null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int identOrdinal = cursor.getColumnIndex(TABLE_IDENT);
					int stateOrdinal = cursor.getColumnIndex(TABLE_STATE);
					int typeOrdinal = cursor.getColumnIndex(TABLE_TYPE);
					cursor.getColumnIndex(TABLE_ADDRS);
					int contentOrdinal = cursor.getColumnIndex(TABLE_CONTENT);
					cursor.getColumnIndex(TABLE_HASH);

					while (true) {
						Trip ident = Trip.parse(cursor.getString(identOrdinal));
						OrderNotifications.getStateByCode(cursor.getInt(stateOrdinal));
						int type = cursor.getInt(typeOrdinal);
						
						if(ident.matches(orderId)) {
							result = parseOrder(type, cursor.getString(contentOrdinal));
							if(activeOnly && !OrderNotifications.isActiveOrder(result)) {
								result = null;
							}
							break;						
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
		return result;
	}

	
	/**
	 * When the cache is loaded, the answer comes from the cache alone, even if it is null. The
	 * database is read only when the cache is absent, and that read does not fill the cache.
	 */
	public Order getOrder(Trip orderId, boolean activeOnly) {
		Order result = null;
		synchronized (cacheLock) {
			if(cachedOrders != null) {
				for(Order any : cachedOrders) {
					if(any.getIdent().matches(orderId)) {
						result = any;
						break;						
					}
				}
				
				if(result != null && activeOnly && !OrderNotifications.isActiveOrder(result)) {
					result = null;
				}
				return result;
			}
		}
		return findOrderInDb(activeOnly, orderId);
	}
	
	/**
	 * The match is exact on ident.toString(), unlike the Trip.matches lookups that the reads use.
	 * Returns true if at least one row was deleted. A null ident returns false without touching
	 * the database. The cache is cleared even when nothing was deleted.
	 */
	public final boolean deleteOrder(Trip ident) {
		boolean result = false;
		if(ident != null) {
			int i = 0;
			synchronized (database) {					
				database.beginTransaction();
				try {
					i = database.delete("orders_info", String.format("%s=?", TABLE_IDENT), new String[]{ident.toString()});
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
			synchronized(cacheLock) {
				cachedOrders = null;								
				result = i <= 0 ? false : true;
			}
		}
		return result;
	}
	
	/**
	 * Keeps one bonus row per ident by deleting and then inserting in the same transaction.
	 * Because insert returns -1 on failure instead of throwing, a failed insert gives false while
	 * the delete is still committed. The order cache is not touched.
	 */
	public boolean saveBonuses(Trip id, int usedBonuses, double bonusBase) {
		ContentValues cv = new ContentValues();
		boolean result = false;
		
		synchronized (database) {
			database.beginTransaction();
			try {
				database.delete("orders_info_b", String.format("%s=?", TABLE_IDENT), new String[]{id.toString()});
				cv.put(TABLE_IDENT, id.toString());
				cv.put(B_BONUSES, usedBonuses);
				cv.put(B_KOEFF, bonusBase);
				result = (int)database.insert("orders_info_b", null, cv) > 0;
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Uses the same replace pattern as saveBonuses, this time for the price list, and always
	 * stores 0 as the hash. An exception from toJson leaves the transaction unmarked, so the
	 * delete is rolled back.
	 */
	public final boolean saveContent(Trip id, PriceList content) {
		ContentValues cv = new ContentValues();
		boolean result = false;

		synchronized (database) {
			database.beginTransaction();
			try {
				database.delete("orders_info_cp", String.format("%s=?", TABLE_IDENT), new String[]{id.toString()});
				cv.put(TABLE_IDENT, id.toString());		
				cv.put(CN_CONTENT, content.toJson());
				cv.put(CN_HASH, 0L);
				result = (int)database.insert("orders_info_cp", null, cv) > 0;
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		return result;
	}
	
	/**
	 * Only updates an existing row. With no row for this ident nothing is written and false is
	 * returned; addOrder is what adds rows.
	 */
	public final boolean saveOrder(Order order) {
		boolean result = false;
		int i = 0;
		synchronized (database) {
			// The lookup uses Trip.matches and ignores whether the order is active, so any stored
			// version counts for the check below. findOrderInDb locks on database again, which
			// Java allows because this thread already holds that monitor.
			Order oldOrder = findOrderInDb(false, order.getIdent());
			if(oldOrder != null && oldOrder.isFinished() && !order.isFinished()) {// не заменяем завершённый заказ незавершённым
				// Returning here leaves both the row and the cache unchanged.
				return false;
			} else {
				database.beginTransaction();
				try {
					ContentValues cv = new ContentValues();			
					cv.put(TABLE_IDENT, order.getIdent().toString());
					cv.put(TABLE_TYPE, order.getOrderType());
					cv.put(TABLE_STATE, OrderNotifications.getStateCode(order.getState()));
					cv.put(TABLE_ADDRS, Address.joinNames(order.getAddresses()));
					cv.put(TABLE_CONTENT, order.toJsonString());
					cv.put(TABLE_HASH, order.hash);
					// An update count of zero means no row had exactly this ident, and the method
					// then returns false.
					i = database.update("orders_info", cv, String.format("%s=?", TABLE_IDENT), new String[]{order.getIdent().toString()});
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
		synchronized(cacheLock) {	
			cachedOrders = null;
			result = i <= 0 ? false : true;
		}
		return result;
	}
	
	/**
	 * Reads the first price-list row for ident. A null ident, no row, a blank content column or
	 * invalid JSON all give null.
	 */
	public final PriceList getContent(Trip ident) {
		PriceList result = null;
		if(ident != null) {
			synchronized (database) {
				Cursor cursor = database.rawQuery("SELECT " + CN_IDENT + 
						", " + CN_CONTENT + ", " + CN_HASH + " FROM orders_info_cp WHERE " + CN_IDENT + "=?", new String[]{ident.toString()});
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int identOrdinal = cursor.getColumnIndex(CN_IDENT);
						int contentOrdinal = cursor.getColumnIndex(CN_CONTENT);
						cursor.getColumnIndex(CN_HASH);
	
						Trip.parse(cursor.getString(identOrdinal));
						String content = cursor.getString(contentOrdinal);
						if(!StringUtils.isBlank(content)) {
							try {
								return new PriceList(content);
							} catch (JSONException e) {
								LogUtils.logError(e);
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
	 * With onlyFinished set, rows whose state column holds one of the four listed codes are
	 * deleted; otherwise orders_info is emptied. The side tables are left as they are in both
	 * cases. The codes are bound as strings, and the integer affinity of the state column makes
	 * SQLite compare them as numbers.
	 */
	public void clearOrders(boolean onlyFinished) {
		synchronized (database) {					
			database.beginTransaction();
			try {
				if(onlyFinished) {
					database.delete("orders_info", String.format("%s=? or %s=? or %s=? or %s=?", TABLE_STATE, TABLE_STATE, TABLE_STATE, TABLE_STATE),
							new String[]{"1", "2", "4", "3"});
				} else {
					database.delete("orders_info", null, null);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		synchronized(cacheLock) {
			cachedOrders = null;
		}
	}
	
	/**
	 * Inserts only when getOrder finds no active order with a matching ident, so insertion also
	 * goes ahead when the only match is not active. Returns false when the insert is skipped or
	 * fails.
	 */
	public final boolean addOrder(Order order) {
		boolean result = false;
		
		ContentValues cv = new ContentValues();
		
		if(getOrder(order.getIdent(), true) == null) {
			int i = 0;
			synchronized (database) {					
				database.beginTransaction();
				try {
					cv.put(TABLE_IDENT, order.getIdent().toString());
					cv.put(TABLE_TYPE, order.getOrderType());
					cv.put(TABLE_STATE, OrderNotifications.getStateCode(order.getState()));
					cv.put(TABLE_ADDRS, Address.joinNames(order.getAddresses()));
					cv.put(TABLE_CONTENT, order.toJsonString());
					cv.put(TABLE_HASH, order.hash);
					// The row id is narrowed to int; the -1 returned on failure gives false below.
					i = (int) database.insert("orders_info", null, cv);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
			synchronized(cacheLock) {
				cachedOrders = null;								
				result = i <= 0 ? false : true;
			}
		}
		return result;
	}
	
	/**
	 * Creates all three tables for a new database at version 2; onUpgrade adds only the two side
	 * tables to older databases.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if(AppConfig.isDebugMode(context)) {
			LogUtils.logDebugIfEnabled("--- onCreate database for OrderInfos---");		
		}
	    db.execSQL("create table orders_info ("
	            + "id integer  primary key autoincrement,"
	            + TABLE_IDENT + " text," 
	            + TABLE_TYPE + " integer," 
	            + TABLE_STATE + " integer," 
	            + TABLE_ADDRS + " text," 
	            + TABLE_CONTENT + " text," 
	            + TABLE_HASH + " integer" 
	            + ");");

		db.execSQL("create table orders_info_cp ("
	            + "id integer  primary key autoincrement,"
	            + CN_IDENT + " text," 	           
	            + CN_CONTENT + " text," 
	            + CN_HASH + " integer"
	            + ");");

		db.execSQL("create table orders_info_b ("
	            + "id integer  primary key autoincrement,"
	            + B_IDENT + " text," 	           
	            + B_BONUSES + " integer," 
	            + B_KOEFF + " double"
	            + ");");
	}
	
	/**
	 * The CN_ and B_ names for ident, content and hash have the same values as the TABLE_ ones, so
	 * the side tables use the same column names as orders_info for those fields.
	 */
	public static final String TABLE_IDENT = "ident";
	public static final String TABLE_ADDRS = "short_description";
	public static final String CN_CONTENT = "content";
	public static final String TABLE_CONTENT = "content";
	public static final String CN_HASH = "hash";
	public static final String TABLE_HASH = "hash";
	public static final String TABLE_STATE = "state";	
	public static final String TABLE_TYPE = "order_type";
	public static final String CN_IDENT = TABLE_IDENT;
	public static final String B_IDENT = TABLE_IDENT;
	public static final String B_BONUSES = "used_bonuses";
	public static final String B_KOEFF = "koeff";
	
	/**
	 * Moving from an older version to 2 adds the two side tables in one transaction and leaves
	 * orders_info and its rows unchanged; no other version pair does anything.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(AppConfig.isDebugMode(context)) {
			LogUtils.logDebugIfEnabled("--- onUpgrade database for OrderInfos from: " + oldVersion + " to: " + newVersion + " ---");		
		}
		
		if(oldVersion < 2 && newVersion == 2) {
			db.beginTransaction();
			try {
				db.execSQL("create table orders_info_cp ("
			            + "id integer  primary key autoincrement,"
			            + CN_IDENT + " text," 	           
			            + CN_CONTENT + " text," 
			            + CN_HASH + " integer"
			            + ");");

				db.execSQL("create table orders_info_b ("
			            + "id integer  primary key autoincrement,"
			            + B_IDENT + " text," 	           
			            + B_BONUSES + " integer," 
			            + B_KOEFF + " double"
			            + ");");		
	
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
