/*
 * Single no-argument callback, onConfirmed, with no error path.
 */
package it.minnow.foldr.interfaces;

public interface FoldrConfirmLogoutInterface {
    void onConfirmed();
}
