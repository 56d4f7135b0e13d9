package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Pattern;

// Helper methods for the document provider.
//  This class is and must remain static.
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderUtils {
    // Misc Methods
    //--------------------------------------------------------------------------------------------

    // Return the display name of the first cursor row
    static String getFirstCursorValue(Cursor cursor) {
        // Stays null for a null cursor, no rows, a failed move or a missing display-name column.
        String value = null;

        // Sanity
        if (cursor == null || cursor.getCount() == 0)
            return value;

        // When a cursor is returned, the position is -1 by default. We need to move it to point to
        //  the first record.
        if  (!cursor.moveToFirst()) {
            Logger.e("Foldr", "Failed to extract cursor value (_display_name)- could not move to first.");
            return value;
        }

        // Extract value
        final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        // Error
        if (nameIndex == -1) {
            // getColumnIndex returns -1 when the cursor has no such column.
            Logger.e("Foldr", "Failed to extract cursor value (_display_name)- column does not exist.");
            return value;
        }

        // Extract cursor
        return cursor.getString(nameIndex);
    }

    // Cache for and return a server document, uploading it again when it is closed
    static ParcelFileDescriptor openWritableDocument(final Context context,
                                                     final ArrayList<FoldrShare> shares,
                                                     final String documentId,
                                                     final String displayName,
                                                     final String mode, final CancellationSignal cancellationSignal) throws FileNotFoundException {
        try {
            // Retrieve access mode
            final int accessMode = ParcelFileDescriptor.parseMode(mode);

            // The document is first downloaded to a local file, then opened with an observer that
            // uploads it after each write-close. Any failure, including an unknown mode string,
            // becomes a FileNotFoundException.
            return ProviderUploader.uploadUponClose(context, shares, documentId, displayName,
                    ProviderDownloader.retrieveDocument(context, documentId, cancellationSignal), accessMode);
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrDocumentProvider::openWritableDocument: Failed to open: '" + documentId + "', error=" + ex.getMessage());
            throw new FileNotFoundException("Failed to open writable document: '" + documentId + "', error=" + ex.getMessage());
        }
    }

    // Cache for and return a server document
    static ParcelFileDescriptor openReadonlyDocument(final Context context,
                                                     final String documentId,
                                                     final String mode, final CancellationSignal cancellationSignal) throws FileNotFoundException {
        try {
            // Retrieve max access mode
            final int accessMode = ParcelFileDescriptor.parseMode(mode);

            // The downloaded local copy is opened with the caller's mode, passed through
            // unchanged.
            final File cachedFile = ProviderDownloader.retrieveDocument(context, documentId, cancellationSignal);

            // Open cached document as is
            return ParcelFileDescriptor.open(cachedFile, accessMode);
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrDocumentProvider::openReadonlyDocument: Failed to open: '" + documentId + "', error=" + ex.getMessage());
            throw new FileNotFoundException("Failed to open readonly document: '" + documentId + "', error=" + ex.getMessage());
        }
    }

    // Create a server document
    static String createDocument(final Context context,
                                   final String parentDocumentId,
                                   final ArrayList<FoldrShare> shares,
                                   final String displayName) throws FileNotFoundException {
        // Every failure below is rethrown as a FileNotFoundException carrying only the message.
        try {
            // Retrieve share
            FoldrShare share = ProviderUtils.findShareForPath(parentDocumentId, shares);
            if (share == null) {

                Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Failed to retrieve share for new document: " + displayName);
                throw new IllegalArgumentException("Failed to retrieve share for new document: " + displayName);
            }

            // Retrieve path for document on share
            String parentPath = ProviderUtils.pathForDocumentOnShare(parentDocumentId, share);
            if (parentPath == null) {
                Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Failed to retrieve path for document: " + displayName);
                throw new FileNotFoundException("Could not find document on share");
            }

            // Create scratch file
            String fullPath;
            Logger.d("Foldr", "createDocument:: Parent Directory: " + parentPath);

            // An empty parent path gets no extra separator
            if (parentPath.length() == 0)
                fullPath = share.getPath() + File.separator + displayName;
            else
                fullPath = share.getPath() + File.separator + parentPath + File.separator + displayName;
            // Example: share path "/S", parent path "/docs", name "a.txt" gives "/S//docs/a.txt".
            // A root parent path is "/", which is not empty.
            Logger.d("Foldr", "createDocument:: new documentPath: " + fullPath);
            // Any ".." segment is rejected, for example from a display name of "../x". Empty
            // segments from doubled separators do not trip the check.
            if (containsParentReference(fullPath)) {
                Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Invalid path for new document: " + displayName);
                throw new FileNotFoundException("Invalid path for new document: " + displayName);
            }
            // A local scratch file becomes the initial content uploaded for the new document.
            File scratchFile = FileUtils.createProviderScratchFile(context, fullPath);

            if (scratchFile == null){
                Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Failed to create a scratch file for new document: " + displayName);
                throw new FileNotFoundException("Failed to create a scratch file for new document: " + displayName);
            }

            // Upload and retrieve metadata
            FoldrUploadItem uploadItem = new FoldrUploadItem(share, parentPath, scratchFile, displayName, false);
            FoldrFile metadata = SynchronousOperation.upload(context, uploadItem, displayName);

            // Retrieve returned metadata
            if (metadata == null){
                Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Failed to upload new document: " + displayName);
                throw new FileNotFoundException("Failed to upload new document: " + displayName);
            }

            // Listings cached before the upload lack the new file.
            ProviderMetadataCache.clearCache();

            // The returned full path becomes the document id of the new file.
            Logger.d("Foldr", "FoldrDocumentProvider::createDocument:: Uploaded new Document with ID: " + metadata.getFullPath());

            // The full path is used as the new document id
            return metadata.getFullPath();
        } catch (Exception ex){
            Logger.e("Foldr", "FoldrDocumentProvider::createDocument: Failed to create '" + displayName + "', error=" + ex.getMessage());
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    /**
     * Errors of every kind surface as FileNotFoundException.
     */
    static void deleteFile(final Context context, final String documentId, final ArrayList<FoldrShare> shares) throws FileNotFoundException {
        try {
            // Retrieve share
            FoldrShare share = ProviderUtils.findShareForPath(documentId, shares);
            if (share == null)
                throw new IllegalArgumentException("Failed to retrieve share for document: " + documentId);

            // Retrieve path for document on share
            String path = ProviderUtils.pathForDocumentOnShare(documentId, share);
            if (path == null)
                throw new FileNotFoundException("Could not find document on share");

            // Retrieve metadata
            FoldrFile metadata = ProviderMetadataCache.loadDocumentMetadata(context, share, path);
            if (metadata == null)
                throw new IllegalArgumentException("Failed to retrieve metadata for document: " + documentId);

            // Deleted
            boolean success = SynchronousOperation.deleteFile(context, share, metadata);
            if (!success)
                throw new Exception("Failed to delete file on server");
            ProviderMetadataCache.clearCache();
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrDocumentProvider::deleteFile: Failed to delete document: " + documentId + ", error=" + ex.getMessage());
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    /**
     * The MIME type comes from the parent listing's metadata, possibly cached, not from the file
     * content.
     */
    public static String getMimeType(final Context context, final String documentId, final ArrayList<FoldrShare> shares) throws FileNotFoundException {
        try {
            // Retrieve share
            final FoldrShare share = ProviderUtils.findShareForPath(documentId, shares);
            if (share == null)
                throw new IllegalArgumentException("Failed to retrieve share for document: " + documentId);

            // Retrieve path for document on share
            final String path = ProviderUtils.pathForDocumentOnShare(documentId, share);
            if (path == null)
                throw new FileNotFoundException("Could not find document on share");

            // Retrieve metadata
            final FoldrFile metadata = ProviderMetadataCache.loadDocumentMetadata(context, share, path);
            if (metadata == null)
                throw new IllegalArgumentException("Failed to retrieve metadata for document: " + documentId);

            return metadata.getMimeType();
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrDocumentProvider::getMimeType: Failed to get mime type for document: " + documentId + ", error=" + ex.getMessage());
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    // Whether any segment of the path refers to a parent directory
    private static boolean containsParentReference(final String path) {
        // The separator is quoted because split takes a regex. Trailing empty segments are dropped
        // by split.
        for (String segment : path.split(Pattern.quote(File.separator))) {
            if ("..".equals(segment))
                return true;
        }
        return false;
    }

    // Misc Share Methods
    //--------------------------------------------------------------------------------------------
    // Retrieve the parent directory for this server path. Returns null for the root.
    static String getParentDirectoryForPath(String serverPath) throws FileNotFoundException {
        // Sanity
        if (serverPath == null)
            throw new FileNotFoundException("Cannot getParentDirectoryForPath() for null path");

        // Examples: "/docs/a.txt" gives "/docs", "/docs" gives "/", and "/" or "a.txt" gives null.
        File file = new File(serverPath);

        return file.getParent();
    }

    // Retrieve the leaf name for the server path
    static String getFileNameForPath(String serverPath) throws FileNotFoundException {
        // Sanity
        if (serverPath == null)
            throw new FileNotFoundException("Cannot getFileNameForPath() for null path");

        File file = new File(serverPath);

        // Examples: "/docs/a.txt" gives "a.txt". File drops a trailing slash, so "/docs/" gives
        // "docs".
        return file.getName();
    }

    // Build the cache key for a server path: the share path followed by the server path
    static String getKeyForServerPath(final FoldrShare share,
                                      final String serverPath) throws FileNotFoundException {
        // Sanity
        if (share == null)
            throw new FileNotFoundException("Cannot create a key for a null share");

        // Plain concatenation with no separator added. For example, "/S" plus "/docs" gives
        // "/S/docs".
        return share.getPath() + serverPath;
    }

    // Retrieve the relevant share for the given path.
    static FoldrShare findShareForPath(final String documentId, final ArrayList<FoldrShare> shares) {
        // A parse failure or an unmatched id is logged and returns null. If several shares have
        // the id, the first wins.
        try {
            // Retrieve the share id for this document id
            final long shareId = FileUtils.parseShareIdFromPath(documentId);
            // Find shares with this id
            for (FoldrShare share : shares) {
                if (share.getId() == shareId)
                    return share;
            }

            // No share in the library has this id
            throw new IllegalArgumentException("Cannot find share id: " + shareId);
        } catch (Exception ex) {
            Logger.e("Foldr", "FoldrDocumentProvider::No share for path: '" + documentId + "'. Error=" + ex.getMessage());
            return null;
        }
    }

    // Retrieve the relevant part of a path that would normally be used in
    //  a filesystem root. This is not a known concept to the api
    static String pathForDocumentOnShare(String documentId,
                                         FoldrShare share) throws FileNotFoundException {
        // Sanity
        if (documentId == null)
            throw new FileNotFoundException("Cannot parse path for null document");
        if (share == null)
            throw new FileNotFoundException("Cannot parse path for null share");

        // Base
        if (documentId.equals(share.getStringId()))
            return File.separator;

        // Sub
        final String shareRoot = share.getPath() + File.separator;
        // Example: share path "/S", id "/S/docs/a.txt". The root "/S/" has length 3, so
        // substring(2) gives "/docs/a.txt" with its leading slash kept. An id equal to the share's
        // string id maps to "/".
        if (documentId.startsWith(shareRoot)) {
            // The document performs a subpath
            //  We must ignore the share path, but we must not expunge the initial path separator (!)
            return documentId.substring(shareRoot.length() - 1);
        }

        // Not a document on this share; the caller handles the error
        return null;
    }
}
