/*
 * Generic operation callback with no success payload, which FoldrClientProgressInterface extends
 * with progress reporting.
 */
package it.minnow.foldr.interfaces;

public interface FoldrOperationInterface {
    void onSuccess();
    void onError(int statusCode, Exception error);
}
