/*
 * Listener with two outcomes, complete or cancel, neither carrying any data.
 */
package it.minnow.foldr.interfaces;

public interface FoldrCompleteListener {
    void complete();
    void cancel();
}
