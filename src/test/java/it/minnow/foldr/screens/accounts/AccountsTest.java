/*
 * Signs alice in on the first server, backs out to the sign-in screen, and then adds an account on
 * the second server from Settings, Accounts, where it becomes the default. The test then switches
 * the default through a long-press menu, then by tapping a row, then through the sign-in screen's
 * chooser, and finally deletes the second account after a confirmation. Each step reads the stored
 * accounts back through AppDriver.storedAccounts to see which one is the default.
 */
package it.minnow.foldr.screens.accounts;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: saved accounts in Settings, Accounts (add, switch the default, delete) and the sign-in screen's account chooser. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Two servers give the two accounts different addresses, which is how rows are found and told
     * apart.
     */
    @Rule public ServerRule first = new ServerRule();
    @Rule public ServerRule second = new ServerRule();

    @Test
    public void accountsAreAddedSwitchedChosenAndDeleted() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(first);
        // Going back and confirming returns to the sign-in screen, where the options menu with
        // Settings is available.
        app.activity.onBackPressed();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);

        // Settings, Accounts, "+": a second account on the second server becomes the default.
        assertTrue(shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        SettingsScreen settings = app.openStartedActivity(SettingsScreen.class);
        settings.findViewById(R.id.settings_screen_accounts_button).performClick();
        AccountsActivity accounts = app.openStartedActivity(AccountsActivity.class);
        assertTrue(shadowOf(accounts).getOptionsMenu().performIdentifierAction(R.id.action_login_accounts_add, 0));
        // Running the looper here lets the add-account screen appear before its fields are filled.
        app.idle();
        app.addAccount(second.address(), "alice", "alice-pass");
        app.waitUntil("the accounts list with two accounts", () -> app.shown(R.id.list_login_items) && countRows(app) == 2);
        // The newly added account is now the default.
        assertEquals(second.address(), defaultAccount(app).getServer());

        // The default account offers no menu; the other one offers Set as Default and Delete.
        app.longTapText(second.address());
        // A long tap on the default account opens no dialog.
        assertFalse(app.dialogShowing());
        app.longTapText(first.address());
        app.tapText(app.activity.getString(R.string.SET_AS_DEFAULT));
        // Set as Default on the first account moves the default to the first server.
        assertEquals(first.address(), defaultAccount(app).getServer());

        // Tapping an account makes it the default and closes the screen.
        app.tapText(second.address());
        // Tapping a row both sets the default and finishes the accounts screen.
        assertTrue(accounts.isFinishing());
        assertEquals(second.address(), defaultAccount(app).getServer());
        // Called twice, once for each of the two screens opened from the sign-in screen.
        app.closeStartedActivity();
        app.closeStartedActivity();

        // The sign-in screen's chooser (a long press on the account) switches back.
        app.waitUntil("the second account on the sign-in screen", () -> second.address().equals(
                app.<TextView>view(R.id.login_server_name).getText().toString()));
        app.longTapText(second.address());
        app.waitUntil("the account chooser", app::dialogShowing);
        // Chooser entries read as the display name, "@", and the server address.
        app.tapText("Alice Plain@" + first.address());
        app.waitUntil("the first account on the sign-in screen", () -> first.address().equals(
                app.<TextView>view(R.id.login_server_name).getText().toString()));
        assertEquals(first.address(), defaultAccount(app).getServer());

        // Deleting asks first.
        assertTrue(shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        app.openStartedActivity(SettingsScreen.class).findViewById(R.id.settings_screen_accounts_button).performClick();
        app.openStartedActivity(AccountsActivity.class);
        app.longTapText(second.address());
        app.tapText(app.activity.getString(R.string.DELETE));
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the confirmation, the list is polled until it drops to a single row.
        app.waitUntil("one account left", () -> countRows(app) == 1);
        List<FoldrLogin> left = app.storedAccounts();
        assertEquals(1, left.size());
        assertEquals(first.address(), left.get(0).getServer());
    }

    /**
     * Counts the adapter items of the accounts list.
     */
    private static int countRows(AppDriver app) {
        return ((android.widget.ListView) app.view(R.id.list_login_items)).getAdapter().getCount();
    }

    /**
     * Returns the first stored account that is marked default, or null if no account is.
     */
    private static FoldrLogin defaultAccount(AppDriver app) {
        for (FoldrLogin login : app.storedAccounts()) if (login.isDefault()) return login;
        return null;
    }
}
