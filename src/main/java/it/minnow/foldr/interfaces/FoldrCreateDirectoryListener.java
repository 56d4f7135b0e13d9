/*
 * Listener that receives an entered directory name, or an error with a status code and an
 * exception.
 */
package it.minnow.foldr.interfaces;

public interface FoldrCreateDirectoryListener {
    void onFilenameEntered(String filename);
    void onError(int statusCode, Exception error);
}
