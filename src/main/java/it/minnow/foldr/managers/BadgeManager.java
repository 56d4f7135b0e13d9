/*
 * Counts new My Device files in one static counter that is shown as a badge on the My Device tab
 * title. When the current fragment is the favourites list, that list is refreshed instead and the
 * count stays unchanged. Reset sets the count to zero and clears the badge by passing null.
 */
package it.minnow.foldr.managers;

import android.app.Fragment;

import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.screens.files.ListFavouritesFragment;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.ViewUtils;

public class BadgeManager {
    private static int countNewMyDeviceFiles = 0;

    public static void incrementNumberOfNewMyDeviceFiles(FoldrTabActivity tabActivity) {
        Fragment fragment = tabActivity.getCurrentFragment();
        if (fragment instanceof ListFavouritesFragment) {
            ((ListFavouritesFragment) fragment).refreshList();
            return;
        }

        countNewMyDeviceFiles++;
        // After two increments while away from the favourites list, the badge reads "2".
        ViewUtils.updateTabTitleBadgeCount(tabActivity, FoldrBaseActivity.TabType.TabTypeMyDevice, String.valueOf(countNewMyDeviceFiles));
    }

    public static void resetNumberOfNewMyDeviceFiles(FoldrTabActivity tabActivity) {
        countNewMyDeviceFiles = 0;
        ViewUtils.updateTabTitleBadgeCount(tabActivity, FoldrBaseActivity.TabType.TabTypeMyDevice, null);
    }
}
