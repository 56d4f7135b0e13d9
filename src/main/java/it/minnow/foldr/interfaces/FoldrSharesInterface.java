/*
 * Callback delivering a list of FoldrShare models, or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrShare;

import java.util.ArrayList;

public interface FoldrSharesInterface {
    void onSuccess(ArrayList<FoldrShare> shares);
    void onError(int statusCode, Exception error);
}
