/*
 * Callback delivering a list of FoldrFile models, or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrFile;

import java.util.ArrayList;

public interface FoldrFilesInterface {
    void onSuccess(ArrayList<FoldrFile> files);
    void onError(int statusCode, Exception error);
}
