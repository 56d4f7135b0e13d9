/*
 * Single callback that receives the entered value as a String.
 */
package it.minnow.foldr.interfaces;

public interface FoldrEnterValueInterface {
    void onEnteredValue(String newValue);
}
