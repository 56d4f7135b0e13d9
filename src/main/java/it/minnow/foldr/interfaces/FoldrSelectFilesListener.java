/*
 * Single no-argument callback, onSelectFiles, with no result or error path.
 */
package it.minnow.foldr.interfaces;

public interface FoldrSelectFilesListener {
    void onSelectFiles();
}
