/*
 * Stores phone numbers in a one-table SQLite database through an inner SQLiteOpenHelper. open must
 * be called first, and it replaces the static helper and database, so all instances share
 * whichever handle was opened last. insert closes that handle after writing, so open is needed
 * again before the next call.
 */
package com.norvavel.ule.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MobileRechargeData {
	private static final String database_name = "com.norvavel.ule.mobilerecharge";
	private static final String table_name = "mobile";
	private static final int invertion = 1;
	/**
	 * Column names for the mobile table; BaseColumns contributes _id.
	 */
	static final class TableRow implements BaseColumns {
		static final String number = "number";
	}

	private static Database helper;
	private static SQLiteDatabase database;
	class Database extends SQLiteOpenHelper {
		public Database(Context context) {
			super(context, database_name, null, invertion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE constraint makes a second insert of the same number fail, which insert
			// then reports as false.
			String sql = "create table if not exists mobile (_id INTEGER PRIMARY KEY, number text, UNIQUE (number));";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exist mobile");
		}
	}
	public MobileRechargeData open(Context context){
		helper = new Database(context);
		// getWritableDatabase runs onCreate the first time the database file is used, which
		// creates the table.
		database = helper.getWritableDatabase();
		return this;
	}
	
	public void close(){
		helper.close();
		database.close();
	}
	
	public boolean insert(String number) {
		ContentValues values = new ContentValues();
		values.put(TableRow.number, number);
		// SQLiteDatabase.insert returns -1 on failure, for example on a duplicate number, so rs is
		// false; the first stored row gets id 1 and reads true.
		long rowId = database.insert(table_name, null, values);
		boolean rs = rowId > 0 ? true : false;
		// After this the static handle is closed, so open must be called again before any further
		// query, delete or insert.
		close();
		return rs;
	}
	
	/**
	 * Returns every column and row; the caller owns the cursor and must close it.
	 */
	public Cursor getTable(){
		return database.query(table_name, null, null, null, null, null, null);
	}
	
	public void delete(String number){
		database.delete(table_name, TableRow.number + " = ?", new String[] { String.valueOf(number) });
	}
	/**
	 * 获取某表中的所有的数据
	 */
	public Cursor getAllDataByTable() {
		return database.query(table_name, new String[] { "*" }, null, null, null, null, null);
	}
	/**
	 * 判断表是否存在
	 * @param tableName
	 */
	public  boolean tabbleIsExist(String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			// sqlite中判断某个表是否存在的sql语句
			String sql = "select count(*) as c from  sqlite_master where type = 'table' and name = ?";
			// Counts sqlite_master rows of type table with the trimmed name, so " mobile " matches
			// table mobile; any count above 0 means the table exists.
			cursor = database.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			// On failure the cursor is closed before the error is rethrown wrapped in
			// IllegalStateException.
			if (cursor != null) {
				cursor.close();
			}
			throw new IllegalStateException(e);
		}
		if (cursor!=null){
			cursor.close();
		}
		return result;
	}
}
