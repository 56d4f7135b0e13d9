package it.minnow.foldr.screens.login.serveraddress;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.minnow.foldr.R;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.login.legacy.LegacySignInFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10: adding an account starts at the server address screen, which checks the server and picks the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {
    @Rule public ServerRule server = new ServerRule();

    /** The sign-in screen closed before it showed: the main thread must not wait for it, asleep (the test would never end). */
    @Test
    public void closingTheAppAsItOpensWithNoAccountLeavesTheMainThreadFree() throws Exception {
        FolderScreen.forgetEarlierTests();
        AppMode.setAppMode(RuntimeEnvironment.getApplication(), AppMode.PERSONAL); // chosen at an earlier start
        AppDriver app = AppDriver.launch();
        app.controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1000;
        app.waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void anUnreachableServerIsReportedAndAServerWithoutWebSignInGetsThePasswordForm() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal: no account yet, so straight to adding one
        app.waitUntil("the server address screen", () -> app.currentFragment() instanceof ServerAddressFragment);
        Button submit = app.view(R.id.foldr_signin_address_submit_button);
        assertFalse(submit.isShown());

        // Continue stays hidden for an address that is not a host name, and the keyboard's Done starts nothing.
        app.type(R.id.foldr_signin_address_edit_text, ":8080");
        assertFalse(submit.isShown());
        app.<EditText>view(R.id.foldr_signin_address_edit_text).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle();
        assertEquals(app.activity.getString(R.string.CONTINUE), submit.getText().toString());
        assertFalse(app.view(R.id.foldr_signin_address_progress_bar).isShown());

        // Nothing listens on port 1.
        app.type(R.id.foldr_signin_address_edit_text, "localhost:1");
        app.click(R.id.foldr_signin_address_submit_button);
        app.waitForDialog(app.activity.getString(R.string.ERROR_LOGIN_FAILED_NOT_FOUND));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.activity.getString(R.string.CONTINUE), submit.getText().toString());

        // An address with a space is no URL at all, and is reported the same way.
        app.type(R.id.foldr_signin_address_edit_text, "files .example");
        app.click(R.id.foldr_signin_address_submit_button);
        app.waitForDialog(app.activity.getString(R.string.ERROR_LOGIN_FAILED_NOT_FOUND));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.activity.getString(R.string.CONTINUE), submit.getText().toString());

        server.server.setWebSignIn(false);
        app.enterServerAddress(server.address());
        app.waitUntil("the password form", () -> app.currentFragment() instanceof LegacySignInFragment);
        assertEquals(server.address(), app.<EditText>view(R.id.login_server_name).getText().toString());
        assertTrue(app.<EditText>view(R.id.login_username).hasFocus());
    }
}
