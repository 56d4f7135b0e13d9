/*
 * Upload callback adding onProgress(bytesSoFar, totalBytes) to FoldrFileInterface, so that success
 * delivers the uploaded FoldrFile.
 */
package it.minnow.foldr.interfaces;

public interface FoldrUploadInterface extends FoldrFileInterface {
    void onProgress(long bytesSoFar, long totalBytes);
}
