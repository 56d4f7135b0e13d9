/*
 * Ping callback: onSuccess with no payload, or onError with a status code and exception.
 */
package it.minnow.foldr.interfaces;

public interface FoldrPingInterface {
    void onSuccess();
    void onError(int statusCode, Exception error);
}
