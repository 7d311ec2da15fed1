/*
 * Singleton that keeps one static Context and uses it to open private databases by name, build
 * tables from a column map, and bulk-insert or read rows. getInstance must precede any use.
 * release clears both statics, so the next getInstance takes a fresh context.
 */
package com.norvavel.ule.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据库通用工具类
 */
public class UleDataBaseHelper {

	public static final String ULE_DATABASE = "com.norvavel.ule.database";

	private static Context mContext;

	private static UleDataBaseHelper helper;

	private UleDataBaseHelper(Context context) {
		mContext = context;
	}

	public static UleDataBaseHelper getInstance(Context context) {
		if (helper == null) {
			helper = new UleDataBaseHelper(context);
		}
		if (mContext == null) {
			mContext = context;
		}
		return helper;
	}

	/**
	 * 打开或者创建数据库
	 * 
	 * @param database_name
	 */
	public SQLiteDatabase openOrCreateDatabase(String database_name) {
		return mContext.openOrCreateDatabase(database_name, Context.MODE_PRIVATE, null);
	}

	/**
	 * 创建表
	 * 
	 * @param database
	 * @param table
	 * @param words
	 */
	public void createTable(SQLiteDatabase database, String table, Map<String, String> words) {
		Set<String> keys = words.keySet();
		StringBuilder sb = new StringBuilder();
		Iterator<String> keyIterator = keys.iterator();

		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			sb.append(key).append(" ").append(words.get(key));
		}
		String params = sb.toString();

		String sql = "create table if not exists " + table + "(" + params.substring(0, params.length() - 1) + ")";
		database.execSQL(sql);
	}
	/**
	 * 为表中插入数据
	 * @param values
	 * @param database
	 * @param table
	 */
	public void insertValues(List<ContentValues> values, SQLiteDatabase database, String table) {
		// Rows are inserted one at a time outside a transaction, and the row id or -1 returned by
		// each insert is not checked.
		for (int i = 0; i < values.size(); i++) {
			database.insert(table, null, values.get(i));
		}
	}

	/**
	 * 获取某表中的所有的数据
	 * @param tableName
	 * @param database
	 */
	public Cursor getAllDataByTable(String tableName, SQLiteDatabase database) {
		return database.query(tableName, new String[] { "*" }, null, null, null, null, null);
	}

	public static void release() {
		helper = null;
		mContext = null;
	}

}
