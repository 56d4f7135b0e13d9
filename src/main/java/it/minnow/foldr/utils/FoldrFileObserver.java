/*
 * Wraps Android's FileObserver for one path with a fixed event mask and logs each recognised event
 * together with the affected path. isWatching mirrors whether startWatching or stopWatching was
 * called last, and getPath returns the watched path.
 */
package it.minnow.foldr.utils;

import android.os.FileObserver;

import it.minnow.foldr.log.Logger;

import java.io.File;

public class FoldrFileObserver extends FileObserver
{
    private static final String TAG = "FileObserver";

    /**
     * Updated only by the startWatching and stopWatching overrides below; it is public, so outside
     * code can also change it.
     */
    public boolean isWatching = false;

    private final String rootPath;
    /**
     * Close events are part of the mask, but onEvent has no case for them, so they are delivered
     * and then dropped without logging.
     */
    private static final int mask = FileObserver.CLOSE_NOWRITE |
                                    FileObserver.CLOSE_WRITE |
                                    FileObserver.CREATE |
                                    FileObserver.DELETE |
                                    FileObserver.DELETE_SELF |
                                    FileObserver.MODIFY |
                                    FileObserver.MOVE_SELF |
                                    FileObserver.MOVED_FROM |
                                    FileObserver.MOVED_TO;

    protected FoldrFileObserver(String path)
    {
        super(path, mask);
        rootPath = path;
    }

    @Override
    public void onEvent(int event, String path)
    {
        // Flags such as the directory bit are masked off first. Any value not listed below is ignored.
        switch(event & FileObserver.ALL_EVENTS)
        {
            case FileObserver.CREATE:
                Logger.d(TAG, "CREATE:" + rootPath + File.separator + path);
                break;
            case FileObserver.MODIFY:
                Logger.d(TAG, "MODIFY:" + rootPath + File.separator + path);
                break;
            case FileObserver.MOVED_FROM:
                Logger.d(TAG, "MOVED_FROM:" + rootPath + File.separator + path);
                break;
            case FileObserver.MOVED_TO:
                // Unlike most other cases, MOVED_TO and MOVE_SELF log the relative path without
                // the root prefix.
                Logger.d(TAG, "MOVED_TO:" + path);
                break;
            case FileObserver.MOVE_SELF:
                Logger.d(TAG, "MOVE_SELF:" + path);
                break;
            case FileObserver.DELETE:
                Logger.d(TAG, "DELETE:" + rootPath + File.separator + path);
                break;
            case FileObserver.DELETE_SELF:
                Logger.d(TAG, "DELETE_SELF:" + rootPath + File.separator + path);
                break;
        }
    }

    public String getPath()
    {
        return rootPath;
    }

    @Override
    public void startWatching()
    {
        super.startWatching();
        isWatching = true;
    }

    @Override
    public void stopWatching()
    {
        super.stopWatching();
        isWatching = false;
    }

    public void close()
    {
        super.finalize();
    }
}
