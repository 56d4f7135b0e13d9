/*
 * Holds a weak reference to the tab activity, registered through setTabActivity, and later asks
 * that activity to log out. performAutoLogout checks in order that an activity was registered,
 * that it has not been collected, and that it has an action bar; if any check fails it logs an
 * error and does nothing.
 */
package it.minnow.foldr.managers;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.screens.main.FoldrTabActivity;

import java.lang.ref.WeakReference;

public class AutoLogoutManager {
    /**
     * Weak so that a finished activity can still be garbage collected, after which get() returns
     * null.
     */
    private static WeakReference<FoldrTabActivity> tabActivityWeakReference;

    public static void setTabActivity(FoldrTabActivity tabActivity) {
        tabActivityWeakReference = new WeakReference<>(tabActivity);
    }

    public static void performAutoLogout() {
        if (tabActivityWeakReference == null) {
            Logger.e(Logger.TAG, "AutoLogoutManager: No TAB ACTIVITY - cannot perform auto-logout");
            return;
        }

        FoldrTabActivity tabActivity = tabActivityWeakReference.get();
        if (tabActivity == null) {
            Logger.e(Logger.TAG, "AutoLogoutManager: No TAB ACTIVITY reference - cannot perform auto-logout");
            return;
        }

        if (tabActivity.getActionBar() == null) {
            Logger.e(Logger.TAG, "AutoLogoutManager: No ActionBar - cannot perform auto-logout");
            return;
        }

        Logger.i(Logger.TAG, "AutoLogoutManager: Logging out");
        tabActivity.performLogout();
    }
}
