/*
 * Defines the local SQLite database "db" at version 11 and migrates older copies of it. onCreate
 * builds three tables: favourite addresses with coordinates, score comments, and per-driver photo
 * columns. onUpgrade rebuilds a table by dropping it and creating it again, so any rows in a
 * rebuilt table are lost. Each drop is wrapped so that a failure is logged and the create step
 * still runs. The version passed to the superclass decides which upgrade blocks run.
 */
package ru.calbeto.maximaclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.util.log.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Raising this version makes the platform call onUpgrade with the old number on the next
		// open, while a fresh install gets only onCreate.
		super(context, "db", null, 11);
	}

	// Вaм нужно сделать класс наследником SQLiteOpenHelper и переопределить два метода:
	// onCreate()
	// onUpgrade()
	// onCreate() вызывается при создании БД, вы должны произвести создание всех таблиц и других объектов,
	// onUpgrade() вызывается при обновлении версии вашей БД.

	@Override
	public void onCreate(SQLiteDatabase db) {
		if ( AppConfig.isLogEnabled()) {
			LogUtils.logDebugIfEnabled("--- onCreate database for ORDERs---");
		}

		//Избранные адреса
		String SQL = "create table table_faivorite_addreses (id integer  primary key autoincrement,"+
				"short_name text,"+"full_name text,"+"kind text,"+"lat real,"+"lon real,name_mode integer,"+"id_addr integer);";
		db.execSQL(SQL);


		String SQL_COMMENT = "create table table_scores_comments (id integer  primary key,score integer,order_view integer,"
				+"name text);";
		db.execSQL(SQL_COMMENT);


		String SQL_DRIVERS_FOTO_INFO = "create table table_drivers_foto_info (id integer  primary key,id_driver integer,crc_small_photo integer,crc_photo integer);";
		db.execSQL(SQL_DRIVERS_FOTO_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any database older than 11 gets the favourites table rebuilt. The drop and the create
		// share one transaction, so if the create throws, endTransaction runs without success and
		// the drop is rolled back.
		if ( oldVersion<11 ) {
			db.beginTransaction();
			try {
				try {
					db.execSQL("drop table table_faivorite_addreses");
				} catch (Exception e) {
					LogUtils.logError(e);
				}

				String SQL = "create table table_faivorite_addreses (id integer  primary key autoincrement,"+
						"short_name text,"+"full_name text,"+"kind text,"+"lat real,"+"lon real,name_mode integer,"+"id_addr integer);";
				db.execSQL(SQL);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}


		//обновим таблицу адресов
		//Избранные адреса
		if ( oldVersion<8 ) {
			// Versions below 8 also reach this block after the one above, so for them the
			// favourites table is dropped and created a second time.
			db.beginTransaction();
			try {
				try {
					db.execSQL("drop table table_faivorite_addreses");
				} catch (Exception e) {
					LogUtils.logError(e);
				}

				String SQL = "create table table_faivorite_addreses (id integer  primary key autoincrement,"+
						"short_name text,"+"full_name text,"+"kind text,"+"lat real,"+"lon real,name_mode integer,"+"id_addr integer);";
				db.execSQL(SQL);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Score comments are rebuilt without a transaction, and a failed drop, such as when the
		// table is absent, is only logged.
		if ( oldVersion<8 ) {	
			try {
				db.execSQL("drop table table_scores_comments");
			} catch (Exception e) {
				LogUtils.logError(e);
			}

			String SQL_COMMENT = "create table table_scores_comments (id integer  primary key,score integer,order_view integer,"
					+"name text);";
			db.execSQL(SQL_COMMENT);
		}

		if ( oldVersion<8 ) {
			try {
				db.execSQL("drop table table_drivers_foto_info");
			} catch (Exception e) {
				LogUtils.logError(e);
			}
			String SQL_DRIVERS_FOTO_INFO = "create table table_drivers_foto_info (id integer  primary key,id_driver integer,crc_small_photo integer,crc_photo integer);";
			db.execSQL(SQL_DRIVERS_FOTO_INFO);
		}


		// Removes favourites whose kind is 'place'. This runs after the rebuilds above, against
		// whatever rows the favourites table holds at that point.
		if ( oldVersion<9 ) {
			int clearCount = db.delete("table_faivorite_addreses", "kind=?", new String[]{"place"});
			System.out.print(clearCount);
		}

	}
}
