/*
 * Fetches remote content for the document provider through blocking SynchronousOperation calls.
 * Whole documents are downloaded into a per-document scratch file, and thumbnails are served as a
 * read-only descriptor on the locally stored thumbnail file. Both methods log every failure and
 * rethrow it as FileNotFoundException, the type the provider methods declare.
 */
package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderDownloader
{
    /**
     * Returns the scratch file only after the download succeeds; a false result from
     * SynchronousOperation becomes an IOException, which is logged and rethrown as
     * FileNotFoundException.
     */
    static File retrieveDocument(Context context, String documentId, CancellationSignal signal) throws FileNotFoundException
    {
        try
        {
            File downloadFile = FileUtils.getProviderScratchFile(context, documentId);
            if (downloadFile == null)
                throw new IOException("ProviderDownloader: Failed to create scratch file for download.");
            // The scratch file is marked for deletion when the virtual machine exits normally.
            downloadFile.deleteOnExit();

            if (!SynchronousOperation.retrieveFile(context, documentId, downloadFile, signal))
                throw new IOException("Synchronous operation failed");

            return downloadFile;
        }
        catch (Exception e)
        {
            Logger.e("Foldr", "ProviderDownloader: Failed to open: '" + documentId + "', error=" + e.getMessage());
            throw new FileNotFoundException("Failed to open file: " + documentId + ", error=" + e.getMessage());
        }
    }

    static AssetFileDescriptor retrieveThumbnail(Context context, String documentId, ArrayList<FoldrShare> shares, Point thumbnailSize, CancellationSignal signal) throws FileNotFoundException
    {
        try
        {
            // Resolves the document id to a share, then to a path on it, then to cached metadata;
            // a miss at any step throws and is converted below.
            FoldrShare share = ProviderUtils.findShareForPath(documentId, shares);
            if (share == null)
                throw new IllegalArgumentException("Failed to find share for document");

            String path = ProviderUtils.pathForDocumentOnShare(documentId, share);
            if (path == null)
                throw new FileNotFoundException("Could not find document on share");

            FoldrFile file = ProviderMetadataCache.loadDocumentMetadata(context, share, path);
            if (file == null)
                throw new IllegalArgumentException("Could not load metadata");

            Bitmap bitmap = SynchronousOperation.retrieveThumbnail(context, file, signal);
            if (bitmap == null)
                throw new FileNotFoundException("Bitmap is unavailable");

            // allow thumbnails of up to twice the requested size
            if (bitmap.getWidth() < thumbnailSize.x * 2 &&
                    bitmap.getHeight() < thumbnailSize.y * 2)
            {
                // Reached only when both sides are below twice the requested size: a 96x96 request
                // accepts 191x191 but rejects a bitmap 192 wide. The descriptor opens the
                // thumbnail file on disk, not the decoded bitmap, and offset 0 with UNKNOWN_LENGTH
                // exposes the whole file.
                File thumbnailFile = new File(file.getThumbnailPath(context));
                Logger.d("Foldr", "ProviderDownloader: retrieved thumbnail: " + documentId);
                ParcelFileDescriptor output = ParcelFileDescriptor.open(thumbnailFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(output, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
            throw new FileNotFoundException("Bitmap exceeds size limits");
        }
        catch (Exception e)
        {
            Logger.e("Foldr", "ProviderDownloader: Failed to retrieve thumbnail: " + documentId + ", error=" + e.getMessage());
            // Only the message is kept, so the messages thrown above pass through unchanged.
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
