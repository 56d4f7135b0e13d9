/*
 * Share-list listener reporting either a tapped share or a tapped header, the header identified by
 * its title string.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrShare;

public interface FoldrListSharesListener {
    void onTappedShare(FoldrShare share);
    void onTappedHeader(String title);
}
