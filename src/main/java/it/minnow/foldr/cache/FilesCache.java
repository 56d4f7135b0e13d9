package it.minnow.foldr.cache;

import android.content.Context;
import android.graphics.Bitmap;

import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrFileCopyInterface;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.Humaniser;
import it.minnow.foldr.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/*
 * The FilesCache does asynchronous checks to determine whether a file has been
 * modified since the last time it was downloaded.
 *
 * This class is responsible for maintaining a cache of files for quick
 * retrieval.  If the local cache contains a copy of the requested file it
 * asynchronously asks FastClient to check whether the file is up to date,
 * and downloads the file again if it is not.
 *
 */


public class FilesCache {
    /**
     * The single instance holds the size counters that every static method reads and updates.
     */
    private static final FilesCache singleton = new FilesCache();

    /**
     * Running byte total of files registered in FilesCacheDB. It goes down on delete and eviction,
     * and up when a file is registered.
     */
    private long currentCacheSize = 0;
    private static final long RecentlyDownloadedMaxAge = 10000; // milliseconds; cached files with more recent timestamps aren't checked
    /**
     * Stays zero until invalidateCache runs. While it is zero, add and saveThumbnailToCache reject
     * every non-empty file.
     */
    private long maxCacheSize;

    private FilesCache() { }

    /**
     * This checks only the "._cache_" sibling on disk. FilesCacheDB is not consulted.
     */
    public static boolean contains(File file) {
        return cachedFile(file).exists();
    }


    /**
     * Runs on a new thread. It reloads the configured limit, then rebuilds the index from the
     * scratch directory.
     */
    public static void invalidateCache(final Context context) {
        Logger.d("Foldr", "Invalidating the cache...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                singleton.maxCacheSize = Configuration.getCacheSize(context);
                singleton.refreshCache(context, singleton.maxCacheSize);
            }
        }).start();
    }

    /**
     * Rebuilds with a target of zero, so every non-empty cache file and every non-cache file is
     * deleted. maxCacheSize keeps its configured value.
     */
    public static void clearCache(Context context) {
        Logger.d("Foldr", "Clearing the cache...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                singleton.refreshCache(context, 0);
            }
        }).start();
    }

    /**
     * Removes the cached copy and the cached thumbnail of file, but leaves file itself alone. The
     * result reflects only the main copy, and a failed thumbnail delete is ignored.
     */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = false;
        if (contains(file)) {
            File cachedFile = cachedFile(file);
            // Length is read before deleting, because a deleted file reports zero.
            long fileLength = cachedFile.length();
            if ((deleted = cachedFile.delete())) {
                Logger.d("Foldr", "FilesCache: Deleted cached file: " + file.getAbsolutePath());
                FilesCacheDB.deleteFile(context, cachedFile);
                singleton.currentCacheSize -= fileLength;
            } else {
                Logger.e("Foldr", "FilesCache: Failed to delete cached file: " + file.getPath());
            }
        }
        // Same ".thumb" naming that getThumbnail uses.
        File thumbnailPath = new File(file.getPath() + ".thumb");
        if (contains(thumbnailPath)) {
            File cachedFile = cachedFile(thumbnailPath);
            long fileLength = cachedFile.length();
            if (cachedFile.delete()) {
                Logger.d("Foldr", "Deleted cached thumbnail: " + thumbnailPath.getPath());
                FilesCacheDB.deleteFile(context, cachedFile);
                singleton.currentCacheSize -= fileLength;
            }
        }

        return deleted;
    }

    /**
     * Returns null when a recent cached copy is accepted without a check. Otherwise it returns the
     * handle of the up-to-date check or the download.
     */
    public static FastClientHandle getFile(final Context context, final String path, final File destination, final FoldrClientProgressInterface handler) {
        File cachedFile = cachedFile(destination);

        // If there is no usable cached copy, download a new copy from
        // the server and then make a copy locally.

        if (!contains(destination) || cachedFile.length() == 0) {
            Logger.d("Foldr", "FilesCache: Downloading from Appliance (2): " + path);
            return downloadFileFromServer(context, path, destination, handler);
        }


        // The file exists on disk so make sure that it is up to date.
        // Don't bother checking the file if it's a recent download from the
        // server.

        long now = new Date().getTime();
        // Skips the server check if the copy was stamped under 10000 ms ago and both lengths
        // match. For example, stamped at t and requested at t+4000 ms.
        if (now - cachedFile.lastModified() < RecentlyDownloadedMaxAge && cachedFile.length() == destination.length()) {
            handler.onSuccess();
            return null;
        }


        // Wait for an asynchronous confirmation from the server on whether the
        // file needs refreshing from the server.

        // If the check fails the file will be re-downloaded automatically.

        // On the other hand if it is up to date it will simply be retrieved
        // locally using useCachedFile

        return FastClient.checkFileIsUpToDate(context, path, cachedFile, new FoldrOperationInterface() {
            @Override
            public void onSuccess() {
                // Restamping means a repeat request within 10 s skips the server check.
                if (!cachedFile.setLastModified(now))
                    Logger.w("Foldr", "Failed to update cached file's timestamp");

                FilesCache.useCachedFile(context, path, destination, handler);
            }

            @Override
            public void onError(int statusCode, Exception e) {
                // Drops the index entry and its count first; a successful download registers the
                // new copy.
                singleton.currentCacheSize -= cachedFile.length();
                FilesCacheDB.deleteFile(context, cachedFile);
                Logger.d("Foldr", "FilesCache: Downloading from Appliance (1): " + path);
                FilesCache.downloadFileFromServer(context, path, destination, handler);
            }
        });
    }

    /**
     * Lookup order is: thumbnail beside the scratch file, then its cached copy, then generation
     * through the file.
     */
    static void getThumbnail(final Context context, FoldrFile thisFile, final FoldrLoadImageHandler handler) {
        final File thisFilePath = thisFile.getScratchFile(context);
        final File thumbnailPath = new File(thisFilePath.getPath() + ".thumb");

        final Bitmap bitmap;
        if (thumbnailPath.exists()) {
            // Return a cached thumbnail bitmap which already exists locally
            if ((bitmap = ViewUtils.loadThumbnail(thumbnailPath)) == null) {
                handler.onError(-1, new IOException("Failed to load bitmap"));
                return;
            }

            handler.onSuccess(bitmap, true);
            return;
        }

        if (contains(thumbnailPath)) {
            // Restore the thumbnail from the files cache.
            // This copy is done synchronously.
            try {
                FileUtils.copyFile(cachedFile(thumbnailPath), thumbnailPath);
                if ((bitmap = ViewUtils.loadThumbnail(thumbnailPath)) == null) {
                    handler.onError(-1, new IOException("Failed to load bitmap"));
                    return;
                }

                handler.onSuccess(bitmap, true);
            } catch (Exception e) {
                Logger.e("Foldr", "Failed to retrieve thumbnail from cache: " + e.getLocalizedMessage());

                FilesCacheDB.deleteFile(context, cachedFile(thumbnailPath));

                handler.onError(-1, e);
            }
            return;
        }

        // Fetch the thumbnail through the file itself and cache it
        thisFile.getThumbnail(context, new FoldrLoadImageHandler() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                // Only non-null bitmaps are cached and passed on.
                if (bitmap != null) {
                    saveThumbnailToCache(context, thumbnailPath, bitmap);
                    handler.onSuccess(bitmap, fromCache);
                }
            }

            @Override
            public void onError(int statusCode, Exception error) {
                handler.onError(statusCode, error);
            }
        });
    }

    private static void saveThumbnailToCache(final Context context, final File bitmapPath, Bitmap bitmap) {
        // getByteCount is the decoded pixel size, not the saved file length. add checks the file
        // length again.
        if (bitmap.getByteCount() > singleton.maxCacheSize) {
            Logger.d("Foldr", "FilesCache: Thumbnail exceeds max cache size: " + bitmap.getByteCount());
            return;
        }

        File directory = bitmapPath.getParentFile();
        // mkdirs returns false if the directory already exists, for example when it was created
        // concurrently, so it is tested again.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            if (!directory.isDirectory()) {
                Logger.e("Foldr", "Failed to create directory for thumbnail: " + directory.getPath());
                return;
            }
        }

        FileUtils.saveBitmap(bitmapPath, bitmap, new FoldrOperationInterface() {
            @Override
            public void onError(int statusCode, Exception e) {
                Logger.e("Foldr", "Failed to save thumbnail to scratch directory");
            }

            @Override
            public void onSuccess() {
                FilesCache.add(context, bitmapPath, true);
            }
        });
    }

    /**
     * Cache copies sit beside the destination, e.g. "a/b.pdf" becomes "a/b.pdf._cache_".
     * refreshCache recognises them by this suffix.
     */
    private static File cachedFile(File destination) {
        return new File(destination.getPath() + "._cache_");
    }

    /**
     * With makeCopy false, destination is itself a cache file and is registered as is. Otherwise
     * it is copied to its "._cache_" sibling and the copy is registered. Files larger than the
     * whole limit are never cached.
     */
    private static void add(final Context context, final File destination, boolean makeCopy) {
        final long fileLength = destination.length();

        if (fileLength > singleton.maxCacheSize) {
            Logger.d("Foldr", "FilesCache: File exceeds max cache size: " + fileLength);
            return;
        }

        // Evicts by the oldest stored date until the file fits. If the index has nothing left, the
        // file is not added.
        while (singleton.currentCacheSize + fileLength > singleton.maxCacheSize) {
            // There isn't enough space left in the cache so find cached files,
            // one at a time, and drop them until there is.
            File oldest = FilesCacheDB.findOldest(context);
            if (oldest == null)
                return;

            // Length comes from disk, so it is read before the cached copy is deleted.
            singleton.currentCacheSize -= oldest.length();
            if (!oldest.delete())
                Logger.e("Foldr", "Failed to delete: " + oldest.getAbsolutePath());
            FilesCacheDB.deleteFile(context, oldest);
        }

        // Tack on the new file
        if (!makeCopy) {
            singleton.currentCacheSize += fileLength;
            FilesCacheDB.addFile(context, destination);
            return;
        }

        final File cachedFile = cachedFile(destination);
        FileUtils.copyFile(destination, cachedFile, new FoldrFileCopyInterface() {

            @Override
            public void onSuccess() {
                // Counted only after the copy succeeds, so a failed copy leaves the total
                // unchanged.
                singleton.currentCacheSize += fileLength;

                // Stamped before registering, so the stored date and the 10 s recency check both
                // use the copy time.
                if (!cachedFile.setLastModified(new Date().getTime()))
                    Logger.w("Foldr", "Failed to update timestamp on cached file");

                FilesCacheDB.addFile(context, cachedFile);
            }

            @Override
            public void onError(Exception e) {
                Logger.d("Foldr", "FilesCache: Making a cached copy failed", e);
            }
        });
    }


    /**
     * The index is emptied first so that the rescan rebuilds it from what is on disk.
     */
    private void refreshCache(Context context, long targetCacheSize) {
        File scratchDirectory = FileUtils.getScratchDirectory(context);
        FilesCacheDB.deleteAll(context);
        currentCacheSize = 0;
        refreshCache(context, scratchDirectory, targetCacheSize);
        Logger.d("Foldr", "FilesCache: Total Cache Size: " + Humaniser.stringForBytes(context, currentCacheSize) + " / " + Humaniser.stringForBytes(context, targetCacheSize));
    }

    /**
     * Recursive. listFiles returns null for unreadable or non-directory paths, which are skipped.
     */
    private void refreshCache(Context context, File scanDirectory, long maxCacheSize) {
        if (scanDirectory == null)
            return;

        File[] files = scanDirectory.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            if (file.isDirectory()) {
                refreshCache(context, file, maxCacheSize);
                continue;
            }

            // Delete files in the scratch directory that aren't cache files
            if (!file.getName().matches(".*\\._cache_$")) {
                if (!file.delete())
                    Logger.d("Foldr", "Failed to delete non-cache file: " + file.getAbsolutePath());
                continue;
            }

            // Files that would exceed the target are deleted rather than indexed. listFiles order
            // decides which ones survive.
            if (currentCacheSize + file.length() > maxCacheSize) {
                if (!file.delete())
                    Logger.e("Foldr", "Failed to delete: " + file.getAbsolutePath());
                continue;
            }

            FilesCache.add(context, file, false);
        }
    }

    /**
     * If copying back fails, the index entry is dropped and the file is downloaded again.
     */
    private static void useCachedFile(final Context context, final String path, final File destination, final FoldrClientProgressInterface handler) {
        File cachedFile = cachedFile(destination);

        FileUtils.copyFile(cachedFile, destination, new FoldrFileCopyInterface() {
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                Logger.e("Foldr", "Failed to retrieve file from cache: " + e.getLocalizedMessage());

                FilesCacheDB.deleteFile(context, cachedFile(destination));

                FilesCache.downloadFileFromServer(context, path, destination, handler);
            }
        });
    }

    private static FastClientHandle downloadFileFromServer(final Context context, String path, final File destination, final FoldrClientProgressInterface handler) {
        return FastClient.downloadFile(context, path, destination, new FoldrClientProgressInterface() {
            @Override
            public void onProgress(long bytesTransferred, long totalBytes) {
                handler.onProgress(bytesTransferred, totalBytes);
            }

            @Override
            public void onError(int statusCode, Exception e) {
                handler.onError(statusCode, e);
            }

            @Override
            public void onSuccess() {
                // Caching starts before the handler is notified, and the copy itself completes
                // asynchronously.
                FilesCache.add(context, destination, true);
                handler.onSuccess();
            }
        });
    }
}
