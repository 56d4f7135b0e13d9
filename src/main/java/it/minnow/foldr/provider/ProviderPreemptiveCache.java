package it.minnow.foldr.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.utils.HardwareUtils;

import java.util.ArrayList;

// A 'pre-emptive' cache for content in directories.
//    1) When the list of available shares is retrieved it caches the root content
//       of all valid, non-hidden shares.
//    2) When any directory is loaded it then preemptively caches all
//       directories that are directly _siblings_ of the loaded directory.
//
// We only do any of the above on a chromebook, and only when enabled.


// This class and must remain static.
@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderPreemptiveCache {
    // Members
    //--------------------------------------------------------------------------------------------
    // Whether share contents have already been cached. This is only attempted once.
    private static boolean cachedShares = false;

    // Object to prevent the same directory being attempted twice by any thread.
    private static final ArrayList<String> cachedDirectories = new ArrayList<>();

    // Enabled
    private static boolean enabled = false;

    // Public Methods
    //--------------------------------------------------------------------------------------------
    // Invalidate previous preemptively cached object.
    static void invalidate() {
        // Reset under the same lock that guards the marked parents. After this, share roots and
        // every parent directory can be traversed again.
        synchronized (cachedDirectories) {
            cachedShares = false;
            cachedDirectories.clear();
        }
    }

    // Initiates caching of shares, if not already done
    static void cacheShareContents(final Context context, final ArrayList<FoldrShare> rootShares) {
        // Nothing happens unless the cache is enabled and the device is a Chromebook.
        if (!enabled || !HardwareUtils.isChromeBook())
            return;

        // The flag is set before the thread starts. Later calls start no new pass until
        // invalidate() clears it.
        if (!cachedShares) {
            cachedShares = true;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // One thread walks the shares. cacheShareContent then starts one more thread
                    // per share.
                    for (FoldrShare share : rootShares) {
                        if (share.isValid())
                            cacheShareContent(context, share, rootShares);
                    }
                }
            };

            new Thread(runnable).start();
        }
    }

    // Initiate caching of all siblings of this directory
    static void cacheContentsForSiblingDirectories(final Context context, final FoldrShare share,
                                                   final String serverDirectory) {
        if (!enabled || !HardwareUtils.isChromeBook())
            return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Siblings are the entries of the loaded directory's parent, including the
                    // loaded directory itself. An already cached directory is skipped later.
                    final String parentDirectory = ProviderUtils.getParentDirectoryForPath(serverDirectory);

                    // If we have already cached this parent directory's content, return early
                    final String parentKey = ProviderUtils.getKeyForServerPath(share, parentDirectory);
                    // The check and the mark happen under one lock. Each parent is traversed once
                    // per invalidate cycle, even by concurrent calls.
                    synchronized (cachedDirectories) {
                        if (cachedDirectories.contains(parentKey))
                            return;

                        // Mark this directory so that it is not traversed twice.
                        cachedDirectories.add(parentKey);
                    }

                    // Get the parent directory's content from the metadata cache
                    ArrayList<FoldrFile> cachedFiles = ProviderMetadataCache.getFilesForServerDirectory(share, parentDirectory);

                    // Only a parent listing that is already cached and unexpired is used; the
                    // parent is never fetched here. The parent stays marked, so it is not retried
                    // until invalidate().
                    if (cachedFiles == null)
                        return;

                    // Traverse all of the directories under the parent.
                    for (FoldrFile file : cachedFiles) {
                        if (!file.isDirectory())
                            continue;

                        // Each uncached sibling directory is loaded on its own thread.
                        cacheContentForDirectoryFile(context, share, file);
                    }
                } catch (Exception ex) {
                    // Preemptive failures are only logged and never reach the caller.
                    Logger.w("Foldr", "ProviderUtils: Preemptive caching failed for '" + serverDirectory + "'. Reason=: " + ex.getLocalizedMessage());
                }
            }
        };

        new Thread(runnable).start();
    }

    // Private Methods
    //--------------------------------------------------------------------------------------------
    // Entry point for preemptive caching of a share and its contents
    private static void cacheShareContent(final Context context, final FoldrShare share,
                                          final ArrayList<FoldrShare> rootShares) {
        // Sanity
        if (!share.isValid())
            return;

        // Hidden shares are not cached
        if (share.isHidden())
            return;

        Runnable myRunnable = new Runnable() {
            public void run() {
                // Attempt to cache the share's files
                Logger.d("Foldr", "ProviderPreemptiveCache:: Caching share content: " + share.getStringId());
                try {
                    // Errors are logged and dropped. The share is simply not preloaded.
                    ProviderMetadataCache.loadShareContent(context, share, rootShares);
                } catch (Exception ex) {
                    Logger.e("Foldr", "ProviderPreemptiveCache: Failed to cache share content for: " + share.getStringId() + ". Reason=" + ex.getLocalizedMessage());
                }
            }
        };

        new Thread(myRunnable).start();
    }

    private static void cacheContentForDirectoryFile(final Context context, final FoldrShare share, final FoldrFile file) {
        // Create the server path for the child file
        String filePath = file.getPath();
        // Cache keys are built from paths with a leading slash. For example, "docs/a" becomes
        // "/docs/a" so it matches the key a normal load would use.
        if (!filePath.startsWith("/"))
            filePath = "/" + filePath;

        // Check if we already have this in the cache.
        if (ProviderMetadataCache.isContentCachedForServerDirectory(share, filePath))
            return;

        // If we do not, we try and load it into the cache.
        final String serverPath = filePath;
        // One thread per uncached directory. The directory is loaded into ProviderMetadataCache
        // and the result is discarded.
        Runnable myRunnable = new Runnable() {
            public void run() {
                try {
                    ProviderMetadataCache.loadDirectoryMetadata(context, share, serverPath);
                } catch (Exception ex) {
                    Logger.e("Foldr", "ProviderPreemptiveCache:: Caching directory failed for: " + serverPath + ". Reason=" + ex.getLocalizedMessage());
                }
            }
        };

        new Thread(myRunnable).start();
    }
}
