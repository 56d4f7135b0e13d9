/*
 * Callback delivering one FoldrFile on success, or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrFile;

public interface FoldrFileInterface {
    void onSuccess(FoldrFile file);
    void onError(int statusCode, Exception error);
}
