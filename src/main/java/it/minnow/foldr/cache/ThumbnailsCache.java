/*
 * An in-memory cache of FoldrFile objects that already carry a decoded thumbnail, kept in
 * insertion order under a byte limit. On a hit the stored file serves the thumbnail; on a miss
 * FilesCache.getThumbnail loads it from disk or fetches it, and the file is then stored. Lookup
 * uses ArrayList.indexOf, so a hit depends on FoldrFile.equals.
 */
package it.minnow.foldr.cache;

import android.content.Context;
import android.graphics.Bitmap;

import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;

import java.util.ArrayList;


public class ThumbnailsCache {
    private final static ThumbnailsCache singleton = new ThumbnailsCache();
    private final static long MAX_CACHED_BYTES = 1000 * 1000;

    /**
     * A running total of the thumbnail byte counts of the entries in files.
     */
    private static long cacheSize;
    private final ArrayList<FoldrFile> files = new ArrayList<>();


    private ThumbnailsCache() { }


    public static void getBitmapForFile(final Context context, final FoldrFile file, final FoldrLoadImageHandler handler) {
        if (file.getSize() == 0) {
            handler.onError(-1, new Exception("No bitmap available for zero-length file"));
            return;
        }

        int index = singleton.indexOf(file);
        if (index != -1) {
            singleton.get(index).getThumbnail(context, handler);
            return;
        }

        FilesCache.getThumbnail(context, file, new FoldrLoadImageHandler() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                if (bitmap != null) {
                    file.setThumbnail(bitmap);
                    singleton.add(file);
                }
                handler.onSuccess(bitmap, fromCache);
            }

            @Override
            public void onError(int statusCode, Exception e) {
                if (!(e instanceof UnsupportedOperationException))
                    Logger.e("Foldr", "Failed to load thumbnail for file: " + file.getName() + ", error=" + e.getLocalizedMessage());
                handler.onError(statusCode, e);
            }
        });
    }


    private FoldrFile get(int index) {
        return this.files.get(index);
    }

    private int indexOf(FoldrFile file) {
        return this.files.indexOf(file);
    }

    private void add(FoldrFile file) {
        long size = file.getThumbnailByteCount();
        // A thumbnail bigger than the whole limit is not stored, but the caller still receives it.
        if (size > MAX_CACHED_BYTES)
            return;

        this.files.add(file);

        cacheSize += size;

        // At most one entry, the earliest added, is dropped per add. For example, with entries of
        // 100k, 200k and 600k bytes plus a new 400k, the total is 1.3M; dropping 100k leaves 1.2M.
        if (cacheSize > MAX_CACHED_BYTES) {
            cacheSize -= this.files.get(0).getThumbnailByteCount();
            this.files.remove(0);
        }
    }

}
