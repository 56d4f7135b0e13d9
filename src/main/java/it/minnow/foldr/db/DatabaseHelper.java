/*
 * Base for OrmLite open helpers. A subclass names its database and version and lists its entity
 * classes, and when the database is first created a table is made for each listed class. Instances
 * come from the shared OrmLite helper manager, and the base upgrade step does nothing.
 */
package it.minnow.foldr.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.minnow.foldr.log.Logger;

import java.sql.SQLException;
import java.util.List;

public abstract class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        // No cursor factory is passed, so SQLite uses its default cursors.
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * OpenHelperManager keeps one shared helper instance, and the result is an instance of
     * helperClass.
     */
    public static DatabaseHelper getHelper(Context context, Class<? extends DatabaseHelper> helperClass) {
        // We can just use the global OrmLite helper manager.
        return OpenHelperManager.getHelper(context, helperClass);
    }

    protected abstract List<Class<?>> getEntities();

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            List<Class<?>> entities = getEntities();
            // A null list leaves the new database without any tables.
            if (entities != null) {
                for (Class<?> clazz : entities) {
                    TableUtils.createTable(connectionSource, clazz);
                }
            }
        } catch (SQLException ex) {
            Logger.e("DatabaseHelper", "Can't create database", ex);
            // The exception is rethrown unchecked because this override cannot declare
            // SQLException, so a failed table creation stops the database from opening.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
