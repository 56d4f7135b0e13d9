/*
 * Per-item upload listener in which each callback names the FoldrUploadItem, reporting the upload,
 * progress in bytes, or an exception without a status code.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrUploadItem;

public interface FoldrUploadItemListener {
    void onUploaded(FoldrUploadItem uploadItem);
    void onError(FoldrUploadItem uploadItem, Exception error);
    void onProgress(FoldrUploadItem uploadItem, long bytesSoFar, long totalBytes);
}
