/*
 * Result callback with no payload: onSuccess signals completion and the inherited onError signals
 * failure.
 */
package it.minnow.foldr.interfaces;

public interface FastClientInterface extends FastClientErrorInterface {
    void onSuccess();
}
