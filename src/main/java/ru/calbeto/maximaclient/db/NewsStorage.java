/*
 * Keeps received news notices in a separate SQLite database, "db_news", behind one shared
 * instance. open must run first because it creates the helper and the writable database. Until
 * then saveNews and deleteNews do nothing, and the load methods return empty vectors. close
 * releases both, so open can run again later. Every method that touches the database holds the
 * same lock object, which makes calls from different threads run one at a time. Alongside the
 * notices, a second table keeps the highest news id seen for each origin and destination pair, and
 * loadMaxIdents hands these back.
 */
package ru.calbeto.maximaclient.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.util.log.LogUtils;

public class NewsStorage {

	/**
	 * Created lazily by getInstance, which is synchronized on the class so that two threads cannot
	 * each create one.
	 */
	volatile static NewsStorage instance;

	/**
	 * Guards database and dbHelper, and each method that reads or replaces them synchronizes on
	 * it.
	 */
	volatile Object lock = new Object();
	SQLiteDatabase database;

	NewsDbHelper  dbHelper;

	private NewsStorage() {		
	}

	public final static synchronized NewsStorage getInstance() {
		if( instance==null ) {
			instance = new NewsStorage();
		}				

		return instance;			
	}

	public void open(Context context) {
		synchronized ( lock ) {
			// A second call while already open keeps the existing connection and ignores the new
			// context.
			if( dbHelper==null ) {
				dbHelper = new NewsDbHelper(context);
				database = dbHelper.getWritableDatabase();
			}
		}	
	}

	public void saveNews(Vector<Notice> news) {
		synchronized ( lock ) {
			if( database==null ) {
				return;
			}
			// Holds the highest incoming news id per origin/destination pair, keyed by a Trip
			// built with its news id set to 0.
			HashMap<Trip, Integer> mapIdentNewsMax = new HashMap<Trip, Integer>();
			
			// Notice rows and max-id rows are written in one transaction, so a throw from
			// insertOrThrow rolls back everything written during this call.
			database.beginTransaction();
			try {
				ContentValues cv = new ContentValues();
				
				if( news!=null ) {
					// All items in one batch get the same received_at timestamp.
					long curTime =  System.currentTimeMillis();
					
					for( Notice newsItem: news ) {
						cv.clear();
						
						Trip ident = newsItem.getIdent();
						cv.put("id_org", ident.originId);
						cv.put("id_disp", ident.destId);
						cv.put("id_news", ident.tripId);
						
						cv.put("date_time", newsItem.getDate());
						cv.put("title", newsItem.getTitle());
						cv.put("content", newsItem.getContent());
						cv.put("is_read", newsItem.isRead()?1:0);
						cv.put("received_at",curTime );
						// A validUntil of 0 is stored as SQL NULL rather than as 0.
						cv.put("valid_until",  newsItem.getValidUntil()==0?null:newsItem.getValidUntil());
						
						long newId=database.insertOrThrow("table_news", null, cv);
						// The generated row id is written back into the Notice, which is the id
						// that deleteNews later uses to find the row.
						newsItem.setId(newId);
						
						Trip mapIdentNewsMaxKey = new Trip(ident.originId, ident.destId, 0);
						
						// Keeps the largest id per pair: items (1,2,5), (1,2,7) and (3,4,2) leave
						// the map as {(1,2)->7, (3,4)->2}.
						if( !mapIdentNewsMax.containsKey(mapIdentNewsMaxKey) ) {
							mapIdentNewsMax.put(mapIdentNewsMaxKey, ident.tripId);
						} else {
							int maxNewsId = mapIdentNewsMax.get(mapIdentNewsMaxKey);
							if(maxNewsId<ident.tripId ) {
								mapIdentNewsMax.put(mapIdentNewsMaxKey, ident.tripId);
							}
						}						
					}
				} 
				
				if( mapIdentNewsMax!=null && mapIdentNewsMax.size()>0 ) {
					Cursor cur = database.query("table_news_max_idents", null, null, null, null, null, null);
					Vector<Trip> toUpdate = new Vector<Trip>();
					Vector<Trip> toAdd = new Vector<Trip>();
					
					boolean isFirsUpdate = false;
					
					if( cur!=null ) {
						try {
							// An empty table means every pair in the map is new, so each one goes
							// to toAdd with its max id.
							if(cur.moveToFirst()==false) {
								isFirsUpdate = true;
								
								for( Trip ident: mapIdentNewsMax.keySet() ) {
									Trip insItem = new Trip(ident.originId, ident.destId, mapIdentNewsMax.get(ident));
									toAdd.add(insItem);  
								}
							}
							if( !isFirsUpdate ) {
								int fieldOriginId=cur.getColumnIndex("id_org");
								int fieldDestId = cur.getColumnIndex("id_disp");
								int fieldNewsIdMax = cur.getColumnIndex("id_news_max");
								HashSet<Trip> storedIdents = new HashSet<Trip>();
	
								do {
									Trip originIdent = new Trip(cur.getInt(fieldOriginId),cur.getInt(fieldDestId), 0);
									int newsMaxId = cur.getInt(fieldNewsIdMax);
	
									if( mapIdentNewsMax.containsKey(originIdent)) {
										storedIdents.add(originIdent);
										// A stored row is raised only when the incoming max is
										// larger. With stored (1,2,6) and incoming 7 it becomes 7,
										// while a stored 9 would stay.
										if( cur.getInt(fieldNewsIdMax)<mapIdentNewsMax.get(originIdent) ) {
											//will updated
											Trip updateItem = new Trip(originIdent.originId, originIdent.destId ,  mapIdentNewsMax.get(originIdent));
											toUpdate.add(updateItem);
										}
									}
	
								} while(cur.moveToNext());

								// idents without a stored row are inserted
								for( Trip ident: mapIdentNewsMax.keySet() ) {
									if( !storedIdents.contains(ident) ) {
										Trip insItem = new Trip(ident.originId, ident.destId, mapIdentNewsMax.get(ident));
										toAdd.add(insItem);
									}
								}
							}
	
						} finally {
							cur.close();
						}					
					}

					// One ContentValues is reused. Each row sets the same three keys, so the
					// previous row's values are overwritten rather than left behind.
					cv.clear();
					for( Trip itemToUpdate: toUpdate ) {
						cv.put("id_org", itemToUpdate.originId);
						cv.put("id_disp", itemToUpdate.destId);
						cv.put("id_news_max", itemToUpdate.tripId);

						// The row is matched by origin and destination, so every row sharing that
						// pair is updated.
						int updCot = database.update("table_news_max_idents", cv, "id_org=? and id_disp=?", new String[]{String.valueOf(itemToUpdate.originId), String.valueOf(itemToUpdate.destId)} );

						if(AppConfig.isLogEnabled()) {
							LogUtils.logInfo("Updates: " + updCot);
						}
					}

					cv.clear();
					for( Trip toAddItem: toAdd ) {
						cv.put("id_org", toAddItem.originId);
						cv.put("id_disp", toAddItem.destId);
						cv.put("id_news_max", toAddItem.tripId);

						// Unlike insertOrThrow above, insert returns -1 on failure instead of
						// throwing, so a failed max-id row does not abort the transaction.
						long id = database.insert("table_news_max_idents", null, cv);

						if(AppConfig.isLogEnabled()) {
							LogUtils.logInfo("Added: " + id );
						}
					}				
				}		
				
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}		
		}
	}

	public void deleteNews(Notice newsItem) {
		synchronized ( lock ) {
			// Ids of 0 or below cannot name an autoincrement row, so such items are skipped.
			if( database==null || newsItem==null || newsItem.getId()<=0 ) {
				return;
			}

			database.beginTransaction();
			try {
				database.delete("table_news", "id=?", new String[]{""+newsItem.getId()});		

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}		
		}
	}

	public void close() {
		synchronized ( lock ) {
			if( dbHelper!=null ) {
				// Closing the helper closes the database it handed out. Both references are then
				// cleared so that a later open creates fresh ones.
				dbHelper.close();
			}
			
			if( database!=null ) {
				database.close();
			}
			dbHelper = null;
			database = null;
		}
	}

	public Vector<Notice> loadNews() {
		Vector<Notice> news = new Vector<Notice>();

		synchronized ( lock ) {
			if( database==null ) {
				return news;
			}
			// Reads every row of table_news, in the order the query returns them, into Notice
			// objects.
			Cursor cur = database.query("table_news", null, null, null, null, null, null, null);
			if( cur!=null ) {
				try {
					if(cur.moveToFirst()) {
						int fieldOriginId=cur.getColumnIndex("id_org");
						int fieldDestId = cur.getColumnIndex("id_disp");
						int fieldNewsId = cur.getColumnIndex("id_news");
						int fieldTitle = cur.getColumnIndex("title");
						int fieldContent = cur.getColumnIndex("content");
						int fieldDate = cur.getColumnIndex("date_time");
						int fieldIsRead = cur.getColumnIndex("is_read");
						int fieldId = cur.getColumnIndex("id");
						int fieldValidUntil = cur.getColumnIndex("valid_until");

						do {
							// is_read is mapped back from 1/0, and the second flag passed to each
							// Notice is the literal false.
							Notice item = new Notice(cur.getInt(fieldId),new Trip(cur.getInt(fieldOriginId),cur.getInt(fieldDestId), cur.getInt(fieldNewsId)), cur.getString(fieldDate), cur.getString(fieldTitle), cur.getString(fieldContent),  
									cur.getInt(fieldIsRead)==1?true:false, false, cur.getLong(fieldValidUntil));
							news.add(item);
						} while(cur.moveToNext());
					}
				} finally {
					cur.close();
				}
			}				
		}
		return news;
	}

	public Vector<Trip> loadMaxIdents() {
	
		Vector<Trip> maxIdents = new Vector<Trip>();

		synchronized ( lock ) {
			if( database==null ) {
				return maxIdents;
			}

			Cursor cur = database.rawQuery("SELECT id_org,id_disp, id_news_max FROM table_news_max_idents", null);
			
			if( cur!=null ) {
				try {
					if(cur.moveToFirst()) {
						int fieldOriginId=cur.getColumnIndex("id_org");
						int fieldDestId = cur.getColumnIndex("id_disp");
						int fieldMaxNewsId = cur.getColumnIndex("id_news_max");
						do {
							Trip item = new Trip(cur.getInt(fieldOriginId),cur.getInt(fieldDestId), cur.getInt(fieldMaxNewsId));
							maxIdents.add(item);
						} while(cur.moveToNext());
					}
				} finally {
					cur.close();
				}
			}				
		}

		return maxIdents;		
	}

	/**
	 * Inner helper for the news database at version 1. It creates the max-id table and the notice
	 * table, and its upgrade does nothing.
	 */
	class NewsDbHelper extends SQLiteOpenHelper {

		public NewsDbHelper(Context context) {
			super(context, "db_news", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if ( AppConfig.isLogEnabled()) {
				LogUtils.logDebugIfEnabled("--- onCreate database for NewsStorage---");
			}
			
			String SQL = "create table table_news_max_idents ("+
					"id integer  primary key autoincrement,"+
					"id_org integer,"+"id_disp integer,"+"id_news_max integer);";
			db.execSQL(SQL);

			SQL = "create table table_news (id integer  primary key autoincrement,"+
					"id_org integer,"+"id_disp integer,"+"id_news integer,"+
					"date_time text,"+"title text,"+"content text,is_read integer,received_at integer,valid_until integer);";
			db.execSQL(SQL);		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// nothing to migrate
		}

	}


}
