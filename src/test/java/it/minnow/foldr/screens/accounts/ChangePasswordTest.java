/*
 * Signs alice in, opens the Me tab and then Change Password, and submits a wrong current password
 * with a valid new one. That must show PASSWORD_INCORRECT and leave focus on the old-password
 * field. Retyping only the current password then succeeds and returns to the Me tab. A direct HTTP
 * sign-in with the new password checks that the server itself accepted the change, not only the
 * screen.
 */
package it.minnow.foldr.screens.accounts;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity.TabType;
import it.minnow.foldr.screens.me.MeScreenFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import okhttp3.FormBody;
import okhttp3.Request;

import static org.junit.Assert.assertTrue;

/** J19 from the Me tab: the signed-in user changes the password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aWrongCurrentPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(server);
        // The Me tab is chosen by the ordinal of TabTypeMe rather than by a fixed index.
        app.activity.getActionBar().setSelectedNavigationItem(TabType.TabTypeMe.ordinal());
        app.waitUntil("the Me tab", () -> app.currentFragment() instanceof MeScreenFragment);
        app.tapText("Change Password");
        app.waitUntil("the change password screen", () -> app.currentFragment() instanceof AccountsChangePasswordFragment);

        app.type(R.id.change_password_old_password, "not-alice-pass");
        app.type(R.id.change_password_new_password, "alice-new-pass");
        app.type(R.id.change_password_confirm_password, "alice-new-pass");
        app.click(R.id.change_password_button);
        // A wrong current password brings up the incorrect-password dialog instead of changing
        // anything.
        app.waitForDialog(app.activity.getString(R.string.PASSWORD_INCORRECT));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the dialog is dismissed, focus goes back to the old-password field so it can be
        // retyped.
        assertTrue(app.<EditText>view(R.id.change_password_old_password).hasFocus());

        // Only the old password is retyped; the new and confirm fields keep the text they already
        // hold.
        app.type(R.id.change_password_old_password, "alice-pass");
        app.click(R.id.change_password_button);
        app.waitForDialog(app.activity.getString(R.string.PASSWORD_CHANGED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the Me tab", () -> app.currentFragment() instanceof MeScreenFragment);

        // The server now takes the new password.
        String result = AppDriver.browse(new Request.Builder().url("https://" + server.address() + "/external/signin")
                .post(new FormBody.Builder().add("username", "alice").add("password", "alice-new-pass").build()).build());
        // The response body is passed as the message, so on failure the server's reply shows up in
        // the test report.
        assertTrue(result, result.contains("result=success"));
    }
}
