/*
 * Caches strings in the cache_data table of the SQLite database from SqliteHelper, keyed by a
 * request id. The first getInstance call creates one shared instance. Call open before insert,
 * remove or get, because the database field stays null until then and those methods use it
 * directly.
 */
package info.infoapp.tospsc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import info.infoapp.tospsc.utils.Logger;

public class CacheData {

	private static CacheData INSTANCE;
	private SqliteHelper dbHelper;
	private SQLiteDatabase database;

	private CacheData(Context context) {
		dbHelper = SqliteHelper.getInstance(context);
	}

	public static CacheData getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new CacheData(context);
		}
		return INSTANCE;
	}

	/**
	 * Reopens only when there is no handle or the handle was closed; any failure is printed and
	 * swallowed, which leaves the previous handle in place.
	 */
	public void open(Context context) throws SQLException {
		try {

			if (database == null) {
				database = dbHelper.getWritableDatabase();
			} else if (!database.isOpen()) {
				database = dbHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void close() {
		dbHelper.close();
		database.close();
	}

	public void insertCacheData(int reqId, String data) {

		ContentValues values = new ContentValues();
		// For a reqId of zero or below no columns are put, so the insert is handed empty values.
		if (reqId > 0) {
			values.put("req_id", reqId);
			values.put("data", data);
		}

		long insertId = database.insert("cache_data", null, values);

		Logger.debug("insertId", insertId + "");
	}


	public boolean removeCacheDataByReqId(int reqId) {
		String where = "req_id=" + reqId;
		int result = database.delete("cache_data", where, null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns the data column of the first matching row, or null when no row has this reqId.
	 */
	public String getCacheData(int reqId) {
		String data = null;
		String whereOrderBy = "req_id=" + reqId;

		Cursor cursor = database.query("cache_data", null, whereOrderBy, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			data = cursor.getString(cursor.getColumnIndex("data"));
			Logger.debug("data", data);
		}
		if (cursor != null) {
			cursor.close();
		}
		return data;
	}
}
