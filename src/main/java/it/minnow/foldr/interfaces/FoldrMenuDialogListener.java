/*
 * Menu dialog listener told either which FoldrMenuItem was selected or that the dialog was
 * dismissed.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrMenuItem;

public interface FoldrMenuDialogListener {
    void onFoldrMenuItemSelected(FoldrMenuItem menuItem);
    void onFoldrMenuDismiss();
}
