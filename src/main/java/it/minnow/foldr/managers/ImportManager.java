/*
 * Holds import data from an intent (file URIs, HTML or text) in static fields until the user is
 * logged in, then hands it to ImportUtils. processIntent lets ImportUtils classify the intent.
 * Each import callback stores its payload and tries processing at once, and a non-import intent
 * clears all three fields. When the user is not logged in the data stays stored, so a later
 * processImportData call with loggedIn true delivers it.
 */
package it.minnow.foldr.managers;

import android.content.Intent;
import android.net.Uri;

import it.minnow.foldr.interfaces.FoldrImportDataHandler;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.ImportUtils;

import java.util.ArrayList;

public class ImportManager {
    private static ArrayList<Uri> importFilesList;
    private static String importHtml;
    private static String importText;

    public static void processIntent(FoldrTabActivity tabActivity, Intent intent, FoldrShare fileShare, boolean loggedIn) {
        ImportUtils.extractImportData(intent, new FoldrImportDataHandler() {
            @Override
            public void onNoImportData() {
                Logger.d(Logger.TAG, "New Intent is not an import intent");
                importFilesList = null;
                importHtml = null;
                importText = null;
            }

            @Override
            public void onImportUris(ArrayList<Uri> importedUris) {
                Logger.d(Logger.TAG, "New Intent is an import uris intent");
                importFilesList = importedUris;
                // Only the matching field is set here. Fields left from an earlier unprocessed
                // import are not cleared and are passed along with it.
                processImportData(tabActivity, fileShare, loggedIn);
            }

            @Override
            public void onImportText(String text) {
                Logger.d(Logger.TAG, "New Intent is an import text intent");
                importText = text;
                processImportData(tabActivity, fileShare, loggedIn);
            }

            @Override
            public void onImportHtml(String html) {
                Logger.d(Logger.TAG, "New Intent is an import html intent");
                importHtml = html;
                processImportData(tabActivity, fileShare, loggedIn);
            }
        });
    }

    public static void processImportData(FoldrTabActivity tabActivity, FoldrShare fileShare, boolean loggedIn) {
        if (!loggedIn) {
            Logger.d(Logger.TAG, "The user is not logged in... we cannot process the import data yet.");
            return;
        }

        ImportUtils.processImportData(tabActivity, fileShare, importFilesList, importHtml, importText);

        // Cleared after the hand-off so the same data is not imported twice.
        importFilesList = null;
        importHtml = null;
        importText = null;
    }

}
