/*
 * Search callback returning the query alongside a file list, a boolean more flag and a long total,
 * or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrFile;

import java.util.ArrayList;

public interface FoldrSearchInterface {
    void onSuccess(String query, ArrayList<FoldrFile> files, boolean more, long total);
    void onError(int statusCode, Exception error);
}
