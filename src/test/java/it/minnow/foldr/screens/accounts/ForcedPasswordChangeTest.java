/*
 * Signs in as dave against the test server, accepts the certificate prompt and the notice that the
 * password must change, then checks the change password screen. A confirmation that differs is
 * refused with a mismatch dialog and the screen stays. A matching confirmation is accepted, and
 * the user is led on to the shares list.
 */
package it.minnow.foldr.screens.accounts;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertTrue;

/** J19 at sign-in: the server says the password must change first. */
@RunWith(RobolectricTestRunner.class)
public class ForcedPasswordChangeTest {
    /**
     * The server this test signs in to; its address is typed into the sign-in form.
     */
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void newPasswordsThatDifferAreRefusedAndTheChangedPasswordSignsIn() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Shared
        app.type(R.id.address, server.address());
        app.type(R.id.username, "dave");
        app.type(R.id.password, "dave-pass");
        app.click(R.id.login_submit);
        app.waitUntil("the certificate prompt", app::dialogShowing);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_MUST_CHANGE_PASSWORD));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the change password screen", () -> app.currentFragment() instanceof AccountsChangePasswordFragment);

        app.type(R.id.change_password_old_password, "dave-pass");
        app.type(R.id.change_password_new_password, "dave-new-pass");
        // One letter short of the new password, so the two new-password fields differ.
        app.type(R.id.change_password_confirm_password, "dave-new-pas");
        app.click(R.id.change_password_button);
        app.waitForDialog(app.activity.getString(R.string.PASSWORD_MISMATCH));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.currentFragment() instanceof AccountsChangePasswordFragment);

        // Only the confirmation is typed again: the test expects the old and new password fields
        // to keep what was typed before the refused attempt.
        app.type(R.id.change_password_confirm_password, "dave-new-pass");
        app.click(R.id.change_password_button);
        app.waitForDialog(app.activity.getString(R.string.PASSWORD_CHANGED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
    }
}
