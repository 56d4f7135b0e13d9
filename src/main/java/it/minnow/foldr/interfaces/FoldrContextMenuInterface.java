/*
 * Context-menu contract keyed by list position: it supplies the menu items for a position and
 * shows that item's menu.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrMenuItem;

import java.util.ArrayList;

public interface FoldrContextMenuInterface {
    ArrayList<FoldrMenuItem> optionsForItem(int position);
    void showItemMenu(int position);
}
