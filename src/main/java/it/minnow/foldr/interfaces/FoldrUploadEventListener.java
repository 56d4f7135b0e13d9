/*
 * Upload event listener in which every event carries the FoldrUploadItem concerned, covering
 * completion, an error with status code, addition, and the start of the next upload.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrUploadItem;

public interface FoldrUploadEventListener {
    void onComplete(FoldrUploadItem uploadItem);
    void onError(FoldrUploadItem uploadItem, int statusCode, Exception error);
    void onUploadAdded(FoldrUploadItem uploadItem);
    void onStartingNextUpload(FoldrUploadItem readyForStart);
}
