/*
 * Stores cached responses in one SQLite table keyed by cache key. init creates a single
 * SQLiteOpenHelper from the application context. get maps a row onto a CacheDatabaseObj, put
 * inserts or replaces a row, update changes only an existing row, and remove deletes one. Every
 * public method is synchronized on the class, so reads and writes from different threads run one
 * at a time.
 */
package com.norvavel.ule.api.cache.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库缓存 (SQLite)
 * <p>
 * Uses a database file of its own. Until init(Context) has run (UleApiForAndroidConfig.init), get
 * returns null and the writes do nothing.
 */
public class DataDbCacheProvider {

	private static final String DATABASE_NAME = "com.norvavel.ule.api.cache.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "api_cache";

	private static SQLiteOpenHelper helper;

	public static synchronized void init(Context context) {
		// A second init is ignored, and the helper built from the first context stays.
		if (helper != null)
			return;
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// key is the primary key, so each key has at most one row. The CONFLICT_REPLACE in
				// put relies on this.
				db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, name TEXT, data TEXT, expired INTEGER,"
						+ " ret_code INTEGER, msg TEXT, length INTEGER, type TEXT, encode TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * @return the row for key, or null
	 */
	public static synchronized CacheDatabaseObj get(String key) {
		if (helper == null || key == null)
			return null;
		// Passing null as the column list selects every column.
		Cursor c = helper.getReadableDatabase().query(TABLE, null, "key=?", new String[] { key }, null, null, null);
		try {
			// An unknown key gives null, the same as before init.
			if (!c.moveToFirst())
				return null;
			CacheDatabaseObj obj = new CacheDatabaseObj();
			// getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column,
			// instead of returning -1.
			obj.key = c.getString(c.getColumnIndexOrThrow("key"));
			obj.name = c.getString(c.getColumnIndexOrThrow("name"));
			obj.data = c.getString(c.getColumnIndexOrThrow("data"));
			obj.expired = c.getLong(c.getColumnIndexOrThrow("expired"));
			obj.ret_code = c.getInt(c.getColumnIndexOrThrow("ret_code"));
			obj.msg = c.getString(c.getColumnIndexOrThrow("msg"));
			obj.length = c.getInt(c.getColumnIndexOrThrow("length"));
			obj.type = c.getString(c.getColumnIndexOrThrow("type"));
			obj.encode = c.getString(c.getColumnIndexOrThrow("encode"));
			return obj;
		} finally {
			// Closing in finally also runs after the returns inside the try.
			c.close();
		}
	}

	/** 保存, replacing a row with the same key */
	public static synchronized void put(CacheDatabaseObj obj) {
		if (helper == null || obj.key == null)
			return;
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values(obj), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static synchronized void update(CacheDatabaseObj obj) {
		if (helper == null || obj.key == null)
			return;
		// Unlike put, a key with no row makes this change nothing and insert nothing.
		helper.getWritableDatabase().update(TABLE, values(obj), "key=?", new String[] { obj.key });
	}

	public static synchronized void remove(String key) {
		if (helper == null || key == null)
			return;
		helper.getWritableDatabase().delete(TABLE, "key=?", new String[] { key });
	}

	private static ContentValues values(CacheDatabaseObj obj) {
		// Every field is written, so a null String becomes SQL NULL and a later get reads it back
		// as null.
		ContentValues v = new ContentValues();
		v.put("key", obj.key);
		v.put("name", obj.name);
		v.put("data", obj.data);
		v.put("expired", obj.expired);
		v.put("ret_code", obj.ret_code);
		v.put("msg", obj.msg);
		v.put("length", obj.length);
		v.put("type", obj.type);
		v.put("encode", obj.encode);
		return v;
	}
}
