/*
 * Keeps local copies of writable documents in sync with the server. uploadUponClose starts a file
 * observer on the cached copy, keeps it in a static map under the document id, and hands back a
 * descriptor on that copy. Each time a writer closes the copy, the observer calls
 * uploadModifiedFileToServer. That method resolves the share and share path from the document id
 * and uploads the file into the parent directory. Any failure there is logged, reported to the
 * user in a toast and returned as null.
 */
package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.utils.FoldrFileObserver;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// A class that is used to upload metadata and file streams to a server.
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderUploader {
    // A FileObserver that is garbage-collected stops sending events, so each stays referenced here.
    private static final ConcurrentHashMap<String, FoldrFileObserver> observers = new ConcurrentHashMap<>();

    // Automagical uploading methods
    //--------------------------------------------------------------------------------------------
    static ParcelFileDescriptor uploadUponClose(final Context context,
                                                final ArrayList<FoldrShare> shares,
                                                final String documentId,
                                                final String displayName,
                                                final File cachedFile,
                                                final int mode) throws FileNotFoundException {
        // FileNotFoundException from ParcelFileDescriptor.open is an IOException, so it also ends
        // up in the catch below and is rethrown with the document id.
        try {
            // Observe the cached file and upload it whenever it is closed after writing.
            FoldrFileObserver observer = new FoldrFileObserver(cachedFile.getAbsolutePath()) {
                @Override
                public void onEvent(int event, String path) {
                    // Event codes are bit flags, so a mask test is used rather than equality; only
                    // a close after writing triggers an upload, never a read-only close.
                    if ((event & FileObserver.CLOSE_WRITE) != 0) {
                        Logger.i("Foldr", "ProviderUploader::uploadUponClose: A file with id " + documentId + " has been closed! Update the server.");

                        // The upload happens here
                        uploadModifiedFileToServer(context, shares, documentId, displayName, cachedFile);
                    }
                }
            };

            // Watching starts before the descriptor is returned, so a client that writes and
            // closes straight away still produces the close event.
            observer.startWatching();
            // A second open of the same document id replaces the map entry with the newer
            // observer.
            observers.put(documentId, observer);
            return ParcelFileDescriptor.open(cachedFile, mode);
        } catch (IOException ex) {
            Logger.e("Foldr", "ProviderUploader::uploadUponClose: Failed to open: " + documentId + ", error=" + ex.getMessage());
            throw new FileNotFoundException("Failed to open writable document with id " + documentId);
        }
    }

    // Private Methods
    //--------------------------------------------------------------------------------------------
    private static FoldrFile uploadModifiedFileToServer(final Context context, final ArrayList<FoldrShare> shares,
                                                        final String documentId, final String displayName,
                                                        final File cachedFile) {
        // Every failure below is raised as an exception, so the single catch block handles
        // logging, the toast and the null result the same way.
        try {
            // Sanity
            if (cachedFile == null)
                throw new IllegalArgumentException("Cannot upload a null file");

            // Retrieve share
            FoldrShare share = ProviderUtils.findShareForPath(documentId, shares);

            if (share == null)
                throw new IllegalArgumentException("Failed to retrieve share for upload");

            // Retrieve path for document on share
            String path = ProviderUtils.pathForDocumentOnShare(documentId, share);
            // A null path means the document id does not begin with the share's path plus a
            // separator.
            if (path == null)
                throw new FileNotFoundException("Could not parse document path");

            // Retrieve just parent path
            File file = new File(path);
            // The parent of the share path is the upload target; for example "/docs/a.txt" gives
            // "/docs", and "/a.txt" gives "/".
            String parentPath = file.getParent();

            // Upload
            FoldrUploadItem uploadItem = new FoldrUploadItem(share, parentPath, cachedFile, null, true);
            // The upload is synchronous and runs on the thread that delivered the observer event.
            FoldrFile fileMetadata = SynchronousOperation.upload(context, uploadItem, displayName);

            if (fileMetadata == null)
                throw new IOException("Synchronous upload failed");

            // Success!
            return fileMetadata;
        } catch (Exception ex) {
            Logger.e("Foldr", "ProviderUploader: Failed to upload modified file to server: " + documentId + ", error=" + ex.getMessage());

            // Tell the user.
            mitUtils.runAfterDelay(true, 0, new Runnable() {
                @Override
                public void run() {
                    // The localised message fills the "name" placeholder with the display name,
                    // not the document id.
                    final String exMessage = LocaliseManager.LocaliseUsingKeyValue(context, R.string.ERROR_UPLOADING_NAME, "name", displayName);
                    Logger.e("Foldr", "ProviderUploader: " +  exMessage + ", error=" + ex.getMessage());
                    Toast.makeText(context, exMessage, Toast.LENGTH_LONG).show();
                }
            });

            // Denote failure
            return null;
        }
    }
}
