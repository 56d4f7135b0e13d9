/*
 * Operation callback that adds onProgress(bytesSoFar, totalBytes) to FoldrOperationInterface's
 * onSuccess and onError.
 */
package it.minnow.foldr.interfaces;

public interface FoldrClientProgressInterface extends FoldrOperationInterface {
    void onProgress(long bytesSoFar, long totalBytes);
}
