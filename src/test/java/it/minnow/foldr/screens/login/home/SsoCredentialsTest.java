/*
 * Drives a personal-mode sign-in against the stub server until the server asks to confirm the
 * password. It then checks that a wrong password brings an error dialog and a fresh prompt, and
 * that the right one finishes the sign-in and stores the account. The prompt is recognised by the
 * title of the latest dialog, and typeInPrompt fills in its password field.
 */
package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the server asks for the user's SSO credentials during sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SsoCredentialsTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aWrongPasswordIsRefusedAndAskedForAgainThenTheSignInCompletes() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.addAccount(server.address(), "erin", "erin-pass");

        // The prompt is told apart from other dialogs, such as the incorrect-password message, by
        // its title. The wait therefore reads the title of the latest dialog instead of only
        // checking that some dialog is showing.
        String title = app.activity.getString(R.string.CONFIRM_PASSWORD);
        app.waitUntil("the password prompt", () -> app.dialogShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        typeInPrompt("not-erin-pass");
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A wrong password must bring this message. The positive button below dismisses it, and
        // after that the same prompt must come back.
        app.waitForDialog(app.activity.getString(R.string.PASSWORD_INCORRECT));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        app.waitUntil("the password prompt again", () -> app.dialogShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        typeInPrompt("erin-pass");
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        assertEquals("erin", app.storedAccounts().get(0).getUsername());
    }

    private static void typeInPrompt(String password) {
        // Looks up the password field in whichever dialog opened last and asserts that it is
        // visible before typing. A prompt shown without the field then fails here, not at a later
        // wait.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.utils_password_prompt_password);
        assertTrue(field.isShown());
        field.setText(password);
    }
}
