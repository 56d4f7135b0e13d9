/*
 * Reachability callback whose success carries a hasAuthenticated flag, while failures carry a
 * status code and exception.
 */
package it.minnow.foldr.interfaces;

public interface FoldrReachabilityInterface {
    void onSuccess(boolean hasAuthenticated);
    void onError(int statusCode, Exception error);
}
