/*
 * Keeps a record of each downloaded file. The file is moved into a DBFiles folder under the app's
 * files directory, and a FoldrItem row keyed by its file name is stored with where it came from on
 * the server. The static methods are the entry points. Each one builds a fresh instance bound to
 * FoldrDatabaseHelper through the two overrides and catches errors, so callers get null or false.
 * Deleting removes the row first and then the file. performMigration moves rows saved before the
 * folder existed into it, and the folder's presence marks the migration as done.
 */
package it.minnow.foldr.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.utils.JSONUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class FoldrItemDao extends AbstractDao<FoldrItem, String> {
    /**
     * This is a folder name under Context.getFilesDir(). Its existence tells performMigration that
     * it has already run.
     */
    private static final String databaseFolder = "DBFiles";

    private FoldrItemDao(Context context) {
        super(context);
    }

    @Override
    protected Dao<FoldrItem, String> getDAO(DatabaseHelper helper) throws SQLException {
        return helper.getDao(FoldrItem.class);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return FoldrDatabaseHelper.class;
    }

    private boolean exists(String name) {
        boolean result = false;
        try {
            Dao<FoldrItem, String> dao = getDAO();
            // The name is bound as a query argument rather than placed in the SQL text.
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(name);
            QueryBuilder<FoldrItem, String> queryBuilder = dao.queryBuilder();
            // Counts the matching rows instead of loading them, and any count above zero means the
            // name is present.
            queryBuilder.setCountOf(true).where().eq("name", selectArg);
            PreparedQuery<FoldrItem> preparedQuery = queryBuilder.prepare();
            result = dao.countOf(preparedQuery) > 0;
        } catch (SQLException ex) {
            Logger.e("Foldr", "FoldrItemDao: Failed to query database", ex);
        }

        Logger.d("Foldr", "FoldrItemDao: " + name + " exists=" + result);
        return result;
    }

    private void delete(String name, String path) throws SQLException {
        Logger.d("Foldr", "FoldrItemDao: Deleting entry from database: " + name);
        SelectArg selectArg = new SelectArg();
        selectArg.setValue(name);
        DeleteBuilder<FoldrItem, String> deleteBuilder = getDAO().deleteBuilder();
        deleteBuilder.where().eq("name", selectArg);
        PreparedDelete<FoldrItem> preparedDelete = deleteBuilder.prepare();

        int numDeleted = getDAO().delete(preparedDelete);

        // When nothing is deleted, throwing here stops the file from being removed and makes
        // deleteFile return false.
        if (numDeleted == 0) {
            throw new SQLException("Failed to delete entry from database for name: " + name);
        }
        if (numDeleted > 1) {
            Logger.e("Foldr", "FoldrItemDao: Deleted more than one entry for name: " + name);
        }

        // A null path deletes only the row and leaves the file on disk, which performMigration
        // relies on before moving the file.
        if (path != null) {
            Logger.d("Foldr", "FoldrItemDao: Deleting file from filesystem: " + name);
            File file = new File(path);
            // A failed file delete is only logged, since the row is already gone.
            if (!file.delete()) {
                Logger.w("Foldr", "FoldrItemDao: Delete file failed for path: " + path);
            }
        }
    }

    /***
     * Migrate "old style" entries to the new database format. This will also move any files used
     * by the database to the new FoldrItemDao.databaseFolder
     * @param context Context
     */
    public static void performMigration(Context context) {
        // Once the folder exists, migration is skipped from then on. Any save also creates the
        // folder.
        if (getDatabaseLocation(context).isDirectory()) {
            Logger.d("Foldr", "FoldrItemDao: No migration is required as it has already been checked");
            return;
        }
        List<FoldrItem> old = getAll(context);
        // If the rows cannot be read or the table is empty, migration is skipped without creating
        // the folder, so the check runs again next time.
        if (old == null || old.size() == 0) {
            Logger.d("Foldr", "FoldrItemDao: No migration is required as nothing is in the database");
            return;
        }

        if (createDatabaseDirectory(context) == null) {
            Logger.d("Foldr", "FoldrItemDao: Cannot perform migration as we cannot create database directory");
            return;
        }

        Logger.d("Foldr", "FoldrItemDao: Migrating " + old.size() + " entries");

        for (FoldrItem item: old) {
            // The old row is removed first, with a null path so that the file stays on disk for
            // saveFile to move. If the row cannot be removed, the item is skipped and left
            // untouched.
            if (!deleteFile(context, item.getName(), null)) {
                Logger.w("Foldr", "FoldrItemDao: Failed to delete old entry: " + item.getName());
                continue;
            }

            // Moves the file from its stored path into the database directory and records it with
            // the server address it was saved from. Rows from before version 2 have no server path.
            File newSave = saveFile(context, new File(item.getServerPath() == null ? "" : item.getServerPath()), new File(item.getPath()), item.getServerShare(), item.getServerUrl(), item.getMimeType());
            if (newSave == null) {
                Logger.e("Foldr", "FoldrItemDao: Failed to create new entry: " + item.getName());
                // The old row goes back, so the entry keeps its file where it lies.
                try {
                    new FoldrItemDao(context).add(item);
                } catch (Exception ex) {
                    Logger.e("Foldr", "FoldrItemDao: Failed to restore old entry: " + item.getName(), ex);
                }
                continue;
            }

            Logger.d("Foldr", "FoldrItemDao: Successfully migrated: " + item.getName());
        }

        Logger.d("Foldr", "FoldrItemDao: Migration complete");
    }

    public static boolean exists(Context context, String name) {
        try {
            // Any exception here is logged and reported as absent.
            return new FoldrItemDao(context).exists(name);
        } catch (Exception ex) {
            Logger.e("Foldr", "Failed to check whether '" + name + "' exists in the database.", ex);
            return false;
        }
    }

    public static File saveFile(Context context, FoldrFile originalServerFile, File fromFile) {
        // For example, a server file with full path /docs/a.pdf and share id 7 is recorded with
        // serverPath /docs/a.pdf and serverShare "7".
        return saveFile(context, new File(originalServerFile.getFullPath()), fromFile, String.valueOf(originalServerFile.getShareId()), originalServerFile.getMimeType());
    }

    public static File saveFile(Context context, File originalServerFile, File fromFile, String share, String mimeType) {
        String serverUrl = FastClient.getServerAddress();
        // The current server address from FastClient is stored, and a null address is stored as an
        // empty string.
        return saveFile(context, originalServerFile, fromFile, share, serverUrl == null ? "" : serverUrl, mimeType);
    }

    /**
     * Returns false when the row is missing or any step throws. A failed file removal on its own
     * still returns true.
     */
    public static boolean deleteFile(Context context, String name, String path) {
        try {
            new FoldrItemDao(context).delete(name, path);
            return true;
        } catch (Exception ex) {
            Logger.e("Foldr", "Failed to delete '" + name + "' from the database.", ex);
        }
        return false;
    }

    public static void deleteAll(Context context) {
        Logger.d("Foldr", "Deleting ALL entries/files from the database");

        List<FoldrItem> all = getAll(context);
        // If the rows cannot be read, nothing is deleted.
        if (all == null) {
            return;
        }
        for (FoldrItem item: all) {
            // Each item's stored path is passed so that its file is removed too. A failure on one
            // item is logged inside deleteFile and the loop continues.
            deleteFile(context, item.getName(), item.getPath());
        }
    }

    public static List<FoldrItem> getAll(Context context) {
        try {
            return new FoldrItemDao(context).getAll();
        } catch (Exception ex) {
            Logger.e("Foldr", "Failed to get all entries from the database.", ex);
        }
        // Null signals a read failure, which is distinct from the empty list returned for an empty
        // table.
        return null;
    }

    /****
     * Create database directory
     *
     * @param context Context
     * @return File if directory is available. null otherwise.
     */
    private static File createDatabaseDirectory(Context context) {
        File dir = getDatabaseLocation(context);
        if (!dir.isDirectory()) {
            // The directory wasn't already here, lets go and create it now.
            if (dir.exists()) {
                // Something is in the way, delete it so we can create our directory.
                if (!dir.delete()) {
                    Logger.e("Foldr", "FoldrItemDao: Cannot create the database directory - a file is in the way!");
                    return null;
                }
            }
            // mkdirs also creates any missing parent folders, and false here means the folder
            // could not be made.
            if (!dir.mkdirs()) {
                Logger.e("Foldr", "FoldrItemDao: Failed to create the database directory");
                return null;
            }
        }

        return dir;
    }

    /***
     * Get database file location
     *
     * @param context Context
     * @return Returns the location of the database directory
     */
    private static File getDatabaseLocation(Context context) {
        return new File(context.getFilesDir(), FoldrItemDao.databaseFolder);
    }

    /****
     * Save file into the database
     *
     * @param context Context
     * @param originalServerFile Original server file object (Only the full path is used)
     * @param fromFile Full path to local file to save
     * @param serverShare Share on server
     * @param serverUrl URL of server which the file has come from
     * @param mimeType Mime type of file
     *
     * @return File on disk which now represents the entry in the database
      */
    private static File saveFile(Context context, File originalServerFile, File fromFile, String serverShare, String serverUrl, String mimeType) {
        Logger.d("Foldr", "FoldrItemDao: Saving '" + fromFile.getName() + "'");

        // Calling this creates the folder, which also marks the migration as done for
        // performMigration.
        File location = createDatabaseDirectory(context);
        if (location == null) {
            Logger.e("Foldr", "FoldrItemDao: Cannot save file as no database location is available");
            return null;
        }

        Logger.d("Foldr", "FoldrItemDao: Moving to database directory");
        // The file keeps its name, so /cache/a.pdf becomes <filesDir>/DBFiles/a.pdf. That name
        // also becomes the row's primary key, so files with equal names share one key.
        File destination = new File(location, fromFile.getName());
        // renameTo returns false when the move cannot be made, for example across file systems,
        // and then no row is written.
        if (!fromFile.renameTo(destination)) {
            Logger.e("Foldr", "FoldrItemDao: Cannot save file - unable to move it to the database directory.");
            return null;
        }

        Logger.d("Foldr", "FoldrItemDao: Updating Database");
        boolean result;
        try {
            FoldrItemDao dao = new FoldrItemDao(context);
            FoldrItem entry;
            // Size, modified time and flags are read from the moved file, while serverPath comes
            // from the server file's path.
            entry = new FoldrItem(
                    destination.getAbsolutePath(),
                    destination.length(),
                    destination.getName(),
                    JSONUtils.getFormattedDate(new Date(destination.lastModified())),
                    mimeType,
                    destination.isDirectory(),
                    destination.isHidden(),
                    serverUrl,
                    serverShare,
                    originalServerFile.getPath());
            dao.add(entry);
            result = true;
        } catch (Exception ex) {
            Logger.e("Foldr", "Failed to save '" + originalServerFile.getName() + "' to the database.", ex);
            result = false;
        }

        // Null means nothing was recorded. Otherwise callers should use the returned file in place
        // of fromFile, which has moved.
        return result ? destination : null;
    }
}
