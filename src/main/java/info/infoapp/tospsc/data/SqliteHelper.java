package info.infoapp.tospsc.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens infoapp_cache.db, which holds the cache_data table used by CacheData.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "infoapp_cache.db";
    private static final int DATABASE_VERSION = 1;

    private static SqliteHelper instance;

    /**
     * Holds the application context, so no activity is kept alive by the singleton.
     */
    public static synchronized SqliteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SqliteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache_data (id INTEGER PRIMARY KEY AUTOINCREMENT, req_id INTEGER, data TEXT)");
    }

    /**
     * Cached replies can be fetched again, so an upgrade simply starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cache_data");
        onCreate(db);
    }
}
