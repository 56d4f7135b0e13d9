/*
 * Single callback, onRefreshDirectory, handed a directory given as a String.
 */
package it.minnow.foldr.interfaces;

public interface FoldrRefreshDirectoryListener {
    void onRefreshDirectory(String directory);
}
