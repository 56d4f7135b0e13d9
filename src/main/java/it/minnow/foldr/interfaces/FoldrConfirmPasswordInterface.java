/*
 * Single no-argument onSuccess callback, with no error path declared.
 */
package it.minnow.foldr.interfaces;

public interface FoldrConfirmPasswordInterface {
    void onSuccess();
}
