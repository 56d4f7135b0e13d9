/*
 * Token-refresh callback with three outcomes: onSuccess, onNotRequired, or the inherited onError
 * with status code and exception.
 */
package it.minnow.foldr.interfaces;

public interface FastClientRefreshTokenInterface extends FastClientErrorInterface {
    void onSuccess();
    void onNotRequired();
}
