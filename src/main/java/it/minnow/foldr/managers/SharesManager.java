/*
 * Holds the current list of shares in static state and answers lookups against it: by id, for a
 * file's share, and whether any share is searchable. setShares replaces the whole list, and the
 * lookups by id and by file return null when nothing matches.
 */
package it.minnow.foldr.managers;

import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;

import java.util.ArrayList;

public class SharesManager {
    public static ArrayList<FoldrShare> getShares() {
        return shares;
    }

    public static void setShares(ArrayList<FoldrShare> shares) {
        SharesManager.shares = shares;
    }

    /**
     * Linear scan that returns the first share with this id.
     */
    public static FoldrShare getShareForID(long shareId) {
        for (FoldrShare share : shares) {
            if (share.getId() == shareId) {
                return share;
            }
        }

        return null;
    }

    public static boolean isSearchAvailable() {
        for (FoldrShare share : SharesManager.getShares()) {
            if (share.isShowForSearch()) {
                return true;
            }
        }

        return false;
    }

    public static FoldrShare getShareForFile(FoldrFile file) {
        if (file != null) {
            return getShareForID(file.getShareId());
        }

        return null;
    }

    /**
     * Starts empty, so lookups made before setShares find nothing.
     */
    private static ArrayList<FoldrShare> shares = new ArrayList<>();
}
