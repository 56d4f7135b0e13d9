/*
 * Loads every stored item through FoldrItemDao, converts them into FoldrFile models, and answers
 * filename lookups over that list.
 */
package it.minnow.foldr.utils;

import android.content.Context;

import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.models.FoldrFile;

import java.util.ArrayList;

public class DatabaseUtils {

    public static ArrayList<FoldrFile> retrieveFilesFromDatabase(Context context) {
        return FoldrFile.filesForDatabaseItems(FoldrItemDao.getAll(context));
    }

    /**
     * Case-insensitive linear scan that reloads the whole table on each call. A null filename
     * never matches.
     */
    public static boolean databaseContainsFilename(Context context, String filename) {
        for (FoldrFile file : retrieveFilesFromDatabase(context)) {
            if (file.getName().equalsIgnoreCase(filename)) {
                return true;
            }
        }

        return false;
    }
}
