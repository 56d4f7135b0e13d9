/*
 * A SQLite index of cached file paths and their timestamps, which FilesCache uses to pick which
 * cached copy to evict next. One helper instance is created lazily and shared by the static
 * methods. deleteAll empties the table, addFile records a file, findOldest returns the row with
 * the smallest date, and deleteFile removes rows by path. addFile, findOldest and deleteFile close
 * the database after their statement, and on an exception they log it and return false, null or 0
 * instead of throwing.
 */
package it.minnow.foldr.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.minnow.foldr.log.Logger;

import java.io.File;

class FilesCacheDB extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FilesCacheDB";

    private static final String TABLE_FILES = "files";

    private static final String KEY_ID = "id";
    private static final String KEY_PATH = "path";
    private static final String KEY_DATE = "date";

    private static final String[] COLUMNS = { KEY_ID, KEY_PATH, KEY_DATE };

    /**
     * Created on the first getSingleton call and reused afterwards, so the Context passed to later
     * calls is ignored.
     */
    private static FilesCacheDB singleton;


    private FilesCacheDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The path column has no unique constraint, so the same path can be recorded twice; date
        // holds milliseconds from File.lastModified.
        String CREATE_FILES_TABLE = "CREATE TABLE " + TABLE_FILES + " ( "
          + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
          + KEY_PATH + " TEXT, "
          + KEY_DATE + " LONG )";
        try {
            db.execSQL(CREATE_FILES_TABLE);
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // An upgrade drops every row and recreates an empty table, and no entries are
            // migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            onCreate(db);
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
        }
    }


    private static FilesCacheDB getSingleton(Context context) {
        if (singleton == null)
            singleton = new FilesCacheDB(context);

        return singleton;
    }


    static void deleteAll(Context context) {
        try {
            FilesCacheDB db = FilesCacheDB.getSingleton(context);
            SQLiteDatabase dbw = db.getWritableDatabase();
            // This reuses onCreate on the writable handle to recreate the table;
            // FilesCache.refreshCache calls it before rescanning the scratch directory.
            dbw.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            db.onCreate(dbw);
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
        }
    }

    static boolean addFile(Context context, File file) {
        long id = -1;

        try {
            FilesCacheDB database = FilesCacheDB.getSingleton(context);
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_PATH, file.getPath());
            // The date is the file's modification time at insertion; later timestamp changes on
            // disk don't update the row.
            values.put(KEY_DATE, file.lastModified());
            // insert returns -1 on failure, so true means a new row id was created.
            id = db.insert(TABLE_FILES, null, values);
            db.close();
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
            id = -1;
        }

        return id != -1;
    }

    /**
     * Returns the row with the smallest date. An empty table gives null, which stops eviction.
     */
    static File findOldest(Context context) {
        File file = null;

        try {
            FilesCacheDB database = FilesCacheDB.getSingleton(context);
            SQLiteDatabase db = database.getReadableDatabase();
            // Ordering by date ascending with limit "1" yields the single oldest row; the order
            // among equal dates is left to SQLite.
            Cursor current = db.query(TABLE_FILES, COLUMNS, null, null,
              null, null, KEY_DATE, "1");
            if (current != null && current.moveToFirst()) {
                // Index 1 is the path column, following the order of COLUMNS.
                file = new File(current.getString(1));
                current.close();
                Logger.d("Foldr", "FilesCacheDB: oldest: " + file.getPath());
            } else {
                if (current != null)
                    current.close();
                Logger.d("Foldr", "FilesCacheDB: oldest: NONE");
            }
            db.close();
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
            file = null;
        }

        return file;
    }

    static int deleteFile(Context context, File file) {
        int rows = 0;
        try {
            FilesCacheDB database = FilesCacheDB.getSingleton(context);
            SQLiteDatabase db = database.getWritableDatabase();
            // The match is on the exact path string, so it only hits rows stored with the same
            // getPath form; every duplicate row for that path is removed.
            rows = db.delete(TABLE_FILES, KEY_PATH + " = ?", new String[] { file.getPath() });
            db.close();
            Logger.d("Foldr", "FilesCacheDB: delete(rows=" + rows + "): " + file.getPath());
        } catch (Exception e) {
            Logger.e("Foldr", "Database operation failed", e);
            rows = 0;
        }
        // An error also yields 0, the same as when no row matched.
        return rows;
    }



    /**
     * Lists every stored path to the log; unlike the other methods it has no try/catch, so
     * database exceptions propagate.
     */
    @SuppressWarnings("unused")
    public static void dump(Context context) {
        FilesCacheDB database = FilesCacheDB.getSingleton(context);
        SQLiteDatabase db = database.getReadableDatabase();
        Logger.d("Foldr", "::::::::::::: Dumping FilesCacheDB database - START");
        String query = "SELECT  * FROM " + TABLE_FILES;
        Cursor current = db.rawQuery(query, null);
        if (current != null) {
            if (current.moveToFirst()) {
                do {
                    String path = current.getString(1);
                    Logger.d("Foldr", "  Entry: " + path);
                } while (current.moveToNext());
            }
            current.close();
        }
        db.close();
        Logger.d("Foldr", "::::::::::::: Dumping FilesCacheDB database - COMPLETE");
    }
}
