/*
 * Callback delivering a FoldrUserProfile on success, or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrUserProfile;

public interface FoldrUserInterface {
    void onSuccess(FoldrUserProfile userProfile);
    void onError(int statusCode, Exception error);
}
