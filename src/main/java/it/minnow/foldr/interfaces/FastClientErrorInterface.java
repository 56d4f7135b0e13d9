/*
 * Base failure callback pairing a status code with an exception, which each FastClient callback
 * here extends.
 */
package it.minnow.foldr.interfaces;

public interface FastClientErrorInterface {
    void onError(int statusCode, Exception error);
}
