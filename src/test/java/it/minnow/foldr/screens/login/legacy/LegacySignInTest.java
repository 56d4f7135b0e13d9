/*
 * Signs in through the password form of a server whose web sign-in is turned off, first with a
 * wrong password and then with the right one, with the address retyped with its scheme. The
 * account that ends up stored is then checked field by field.
 */
package it.minnow.foldr.screens.login.legacy;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12: the app's own user name and password form, for a server without web sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacySignInTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aWrongPasswordIsReportedAndTheRightOneAddsTheAccount() throws Exception {
        server.server.setWebSignIn(false);
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.enterServerAddress(server.address());
        app.waitUntil("the password form", () -> app.currentFragment() instanceof LegacySignInFragment);

        app.type(R.id.login_username, "alice");
        // Verify stays hidden while only the user name is filled in.
        assertFalse("Verify waits for the password", app.view(R.id.login_verify).isShown());
        app.type(R.id.login_password, "wrong");
        app.click(R.id.login_verify);
        // A refused password is reported with the MESSAGE_PASSWORD_CHANGED text. Dismissing that
        // message leaves the form in place for another try.
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_PASSWORD_CHANGED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.currentFragment() instanceof LegacySignInFragment);

        // The address may be typed with its scheme.
        app.type(R.id.login_server_name, "https://" + server.address());
        app.type(R.id.login_password, "alice-pass");
        app.click(R.id.login_verify);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        List<FoldrLogin> accounts = app.storedAccounts();
        assertEquals(1, accounts.size());
        FoldrLogin alice = accounts.get(0);
        assertEquals("alice", alice.getUsername());
        assertEquals("Alice Plain", alice.getDisplayName());
        assertEquals(server.address(), alice.getServer());
        assertTrue(alice.isDefault());
        // The password is stored empty, while the refresh token must not be empty.
        assertEquals("", alice.getPassword());
        assertFalse(alice.getRefreshToken().isEmpty());
    }
}
