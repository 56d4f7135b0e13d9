/*
 * Fragment contract for tabs: select and unselect notifications, plus a boolean queried for
 * back-key popping.
 */
package it.minnow.foldr.interfaces;

public interface FoldrFragmentInterface {
    void onTabSelected();
    void onTabUnselected();
    boolean allowPopOnBackKey();
}
