package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// A class that holds a cache of the last content of a directory.
//  This class is and must remain static.
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderMetadataCache {
    // Constants
    //--------------------------------------------------------------------------------------------
    private static final int MaxCachedDirectories = 100;
    /**
     * 60,000 ms. An entry older than this reads as missing. It stays in the map until it is
     * overwritten or evicted.
     */
    private static final long MaxCacheAgeDirectoryMS = 1000 * 60; // 1min

    // Members
    //--------------------------------------------------------------------------------------------
    private static HashMap<String, CachedMetadata<ArrayList<FoldrFile>>> cachedDirectories = new HashMap<>();

    // Directory cache methods
    //--------------------------------------------------------------------------------------------
    static synchronized void clearCache() {
        Logger.i("Foldr", "ProviderMetadataCache: Clearing cache");
        // Swaps in a new empty map. Every later lookup misses and reloads from the server.
        cachedDirectories = new HashMap<>();
    }

    /**
     * Root listing of a share, cached under the share path plus "/". Child shares are appended
     * only on a fresh fetch. A cache hit returns the stored list with its pointers already
     * included.
     */
    static ArrayList<FoldrFile> loadShareContent(final Context context, final FoldrShare share, final ArrayList<FoldrShare> shares) throws FileNotFoundException {
        // Get the files from the cache if available.
        ArrayList<FoldrFile> files = getFilesForServerDirectory(share, "/");
        if (files != null)
            return files;

        // It wasn't in the cache - fetch it synchronously
        files = SynchronousOperation.loadDirectoryMetadata(context, share, null);

        if (files == null)
            throw new FileNotFoundException("ProviderMetadataCache: loadDirectoryMetadata() failed");

        // Add any child shares.
        for (FoldrShare childShare : share.getPointers()) {
            // A pointer is listed only if a share with the same id is in the supplied list. The
            // break adds each pointer at most once.
            for (FoldrShare externalShare : shares) {
                if (childShare.getId() == externalShare.getId()) {
                    // Appended before caching, so the cached root listing contains the pointer
                    // entries.
                    files.add(new FoldrFile(childShare));
                    break;
                }
            }
        }

        // Add to cache.
        addFilesForServerDirectory(share, "/", files);

        return files;
    }

    /**
     * The directory string becomes part of the cache key as given, so "/docs" and "/docs/" are
     * cached separately.
     */
    static ArrayList<FoldrFile> loadDirectoryMetadata(final Context context, final FoldrShare share, final String serverDirectory) throws FileNotFoundException {
        // Get the files from the cache if available.
        ArrayList<FoldrFile> files = getFilesForServerDirectory(share, serverDirectory);
        if (files != null)
            return files;

        // It wasn't in the cache - fetch it synchronously
        files = SynchronousOperation.loadDirectoryMetadata(context, share, serverDirectory);

        if (files == null) {
            Logger.w("Foldr", "ProviderMetadataCache:loadDirectoryMetadata() Failed to retrieve directory contents: " + serverDirectory);
            throw new FileNotFoundException("Failed to retrieve directory contents: " + serverDirectory);
        }

        // Add to cache.
        addFilesForServerDirectory(share, serverDirectory, files);

        return files;
    }

    /**
     * There is no per-file cache. A document's metadata is found by leaf name in its parent's
     * listing, so it is as fresh as that listing, up to 60 s old.
     */
    static FoldrFile loadDocumentMetadata(final Context context, final FoldrShare share, final String serverPath) throws FileNotFoundException {
        // We don't actually keep a cache of file metadata other than that associated with
        //  directory caches. Use the content of the parent dir.
        final String parentPath = ProviderUtils.getParentDirectoryForPath(serverPath);
        final ArrayList<FoldrFile> files = loadDirectoryMetadata(context, share, parentPath);

        if (files == null) {
            Logger.w("Foldr", "ProviderMetadataCache: getFileForServerPath() - no parent directory");
            return null;
        }

        // Find requested file.
        final String leaf = ProviderUtils.getFileNameForPath(serverPath);
        for (FoldrFile file : files) {
            final String testLeaf = ProviderUtils.getFileNameForPath(file.getPath());
            // Only leaf names are compared. For example, "/docs/a.txt" gives "a.txt", which is
            // matched against the leaf of each entry's path.
            if (leaf.equals(testLeaf))
                return file;
        }

        Logger.w("Foldr", "ProviderMetadataCache: getFileForServerPath() - no such file: '" + serverPath + "'");
        return null;
    }

    /**
     * Reports only that a key is present, even if its entry has expired. Any exception, such as a
     * null share, reads as not cached.
     */
    static synchronized boolean isContentCachedForServerDirectory(final FoldrShare share, final String serverDirectory) {
        try {
            final String key = ProviderUtils.getKeyForServerPath(share, serverDirectory);
            return cachedDirectories.containsKey(key);
        } catch (Exception ex){
            return false;
        }
    }

    /**
     * Returns null both when there is no entry and when the entry has expired. Callers then fetch
     * again.
     */
    static synchronized ArrayList<FoldrFile> getFilesForServerDirectory(final FoldrShare share, final String serverDirectory) throws FileNotFoundException {
        final String key = ProviderUtils.getKeyForServerPath(share, serverDirectory);
        final CachedMetadata<ArrayList<FoldrFile>> metadata = cachedDirectories.get(key);

        if (metadata == null)
            return null;

        return metadata.getCachedMetadata();
    }

    /**
     * Rewriting an existing key resets its timestamp and needs no eviction. A new key at 100
     * entries first evicts the entry with the largest age, so the map never grows past 100.
     */
    private static synchronized void addFilesForServerDirectory(final FoldrShare share, final String serverDirectory, final ArrayList<FoldrFile> files) throws FileNotFoundException {
        final String key = ProviderUtils.getKeyForServerPath(share, serverDirectory);
        CachedMetadata<ArrayList<FoldrFile>> metadata = cachedDirectories.get(key);

        // Already cached - just update.
        if (metadata != null) {
            cachedDirectories.put(key, new CachedMetadata<>(files, MaxCacheAgeDirectoryMS));
            return;
        }

        // Strategy: If we are max capacity, kick out the element with the oldest age.
        if (cachedDirectories.size() >= MaxCachedDirectories) {
            // Any real age is larger than this, so the first entry examined becomes the candidate.
            long largestAge = Long.MIN_VALUE;
            String oldestKey = null;

            // Find oldest
            for (String testKey : cachedDirectories.keySet()) {
                final CachedMetadata<ArrayList<FoldrFile>>test = cachedDirectories.get(testKey);
                final long testAge = test.getAge();
                if (testAge > largestAge) {
                    largestAge = testAge;
                    oldestKey = testKey;
                }
            }

            if (oldestKey != null)
                cachedDirectories.remove(oldestKey);
        }

        // Add
        cachedDirectories.put(key, new CachedMetadata<>(files, MaxCacheAgeDirectoryMS));
    }

    // Helper classes
    //--------------------------------------------------------------------------------------------
    // Container for expirable cached metadata.
    private static class CachedMetadata<T> {
        private T cachedMetadata;
        private Date cachedTime;
        private long maxCacheAge;

        CachedMetadata(T cachedMetadata, long maxCacheAge) {
            this.cachedMetadata = cachedMetadata;
            cachedTime = new Date();
            this.maxCacheAge = maxCacheAge;
        }

        /**
         * Based on wall-clock milliseconds. A change to the device clock shifts every age.
         */
        long getAge() {
            final Date now = new Date();
            return now.getTime() - cachedTime.getTime();
        }

        boolean hasExpired(){
            final long age = getAge();
            // Strictly greater, so an entry exactly 60,000 ms old still counts as fresh.
            return age > maxCacheAge;
        }

        // Return the cached object only if it has not expired. NULL indicates expiration.
        //  Once expired, the cached object is dropped and subsequent calls also return NULL.
        T getCachedMetadata() {
            if (hasExpired()) {
                cachedMetadata = null;
                return null;
            }

            return cachedMetadata;
        }
    }
}
