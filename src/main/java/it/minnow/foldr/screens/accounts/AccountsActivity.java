package it.minnow.foldr.screens.accounts;

import android.os.Bundle;
import android.view.MenuItem;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;

/**
 * The main account activity.
 */

public class AccountsActivity extends FoldrBaseActivity {

    /**
     * These flags are static, so they outlive any one instance of this activity. Other screens set
     * them, and the next read consumes them.
     */
    private static boolean changePasswordRequest = false; // Static so we only process this once per load
    private static boolean auth2FASuccess = false; // Static so we only process this once per load
    private static boolean auth2FARequested = false; // Static so we only process this once per load

    /**
     * Set whether a password change has happened.
     *
     * @param b true if the password was changed
     */
    public static void setChangePasswordRequest(final boolean b) {changePasswordRequest = b;}

    /**
     * Tell us if we're after a password change. Reading clears the flag.
     *
     * @return true if we are
     */
    public static boolean isChangePasswordRequest() {
        // The first call after a set returns true and later calls return false until the flag is
        // set again. Only the first reader can act on the event.
        final boolean b = changePasswordRequest;
        changePasswordRequest = false;
        return b;
    }

    /**
     * Set whether 2FA has been successfully authenticated.
     *
     * @param b true on success
     */
    public static void setAuth2FASuccess(boolean b) {auth2FASuccess = b;}

    /**
     * Retrieve whether 2FA has been successfully authenticated. Reading clears the flag.
     *
     * @return true on success
     */
    public static boolean isAuth2FASuccess() {
        final boolean b = auth2FASuccess;
        auth2FASuccess = false;
        return b;
    }

    /**
     * Set whether 2FA has been requested.
     *
     * @param b true if a 2FA authentication is requested
     */
    public static void setAuth2FARequested(boolean b) {auth2FARequested = b;}

    /**
     * Retrieve the current state of 2FA requested. Reading clears the flag.
     *
     * @return true on requested (meaning we need to trigger a 2FA authentication process)
     */
    public static boolean isAuth2FARequested() {
        final boolean b = auth2FARequested;
        auth2FARequested = false;
        return b;
    }

    /**
     * Standard back pressed.
     */
    @Override
    public void onBackPressed() {
        // Back walks the selected tab's fragment stack instead of immediately finishing the
        // activity.
        selectStackOnBackPressed();
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized after loosing it's previous
     *                           state - otherwise null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the icon fonts, otherwise the nav bar looks a mess.
        Iconify.with(new FontAwesomeModule());

        // Set us up for displaying.
        setContentView(R.layout.activity_accounts);
        initialiseActionBar(savedInstanceState, null);

        // Make sure we have a home screen.
        addFragment(new AccountsListFragment(), -1);
    }

    /**
     * Handle when the back arrow is pressed.
     *
     * @param item the menu item selected.
     * @return true if the event was handled, otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow takes the same path as the back key, so it also closes the activity once
        // the tab's last fragment is reached. Other items return false and are left to other
        // handlers.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Override the standard popFragment calls because we need to detect if the current tab count is
     * less than 2, in which case we need to close the activity.
     *
     * @param tabIndex The index of the tab to pop the last item off,
     *                 -1 means the current tab.
     * @param animIndex The animation to apply.
     */
    @Override
    protected void popFragment(int tabIndex, int animIndex) {
        // The count is always taken for the current tab, whatever tabIndex is passed. With one
        // fragment left, popping would leave the tab empty, so the activity finishes instead.
        if (countFragmentsForCurrentTab() > 1) {
            super.popFragment(tabIndex, animIndex);
        } else {
            finish();
        }
    }

    /**
     * Change the main menu item's visibility.
     *
     * @param canSetVisible if true, will make the menu item visible
     */
    @Override
    public void setMainMenuItemIsVisible(boolean canSetVisible) {
        // Stub for accounts.
    }
}
