/*
 * Callback delivering a FoldrGoogleSuiteLink on success, or a status code and exception on error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrGoogleSuiteLink;

public interface FoldrGoogleSuiteLinkInterface {
    void onSuccess(FoldrGoogleSuiteLink appLink);
    void onError(int statusCode, Exception error);
}
