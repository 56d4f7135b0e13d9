/*
 * Opens the app's foldr.db at version 2. On a fresh install it creates the FoldrItem table, and
 * when an older database is opened it adds the three server columns.
 */
package it.minnow.foldr.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import it.minnow.foldr.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Database helper class used to manage the creation and upgrading of a database and the connection
 * to it.
 */
public class FoldrDatabaseHelper extends DatabaseHelper {
    /**
     * Raising this above the stored version makes the platform call onUpgrade, and version 2
     * matches the oldVersion < 2 branch below.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "foldr.db";

    public FoldrDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected List<Class<?>> getEntities() {
        List<Class<?>> entities = new ArrayList<>();
        entities.add(FoldrItem.class);
        return entities;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Fresh installs get these columns from FoldrItem's fields through onCreate, so only older
        // databases take this branch. Failures are logged and not rethrown.
        if (oldVersion < 2) {
            try {
                Dao<FoldrItem, String> fileDao = getDao(FoldrItem.class);
                fileDao.executeRaw("ALTER TABLE 'FoldrItem' ADD COLUMN serverUrl STRING;");
                fileDao.executeRaw("ALTER TABLE 'FoldrItem' ADD COLUMN serverShare STRING;");
                fileDao.executeRaw("ALTER TABLE 'FoldrItem' ADD COLUMN serverPath STRING;");
            } catch (Exception e) {
                Logger.e("Foldr", "Failed to upgrade database", e);
            }
        }
    }
}
