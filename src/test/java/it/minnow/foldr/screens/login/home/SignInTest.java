package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.SigningKeys;
import it.minnow.foldr.managers.RequestSigner;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8 in personal mode: signing in again from the Foldr tab with the saved account, and the device-approval retry. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theSavedAccountSignsInAgainAndRetriesWhenTheDeviceIsNotApproved() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(server);
        app.activity.onBackPressed();
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);
        assertTrue(app.view(R.id.new_login_container).isShown());
        assertEquals("Alice Plain", app.<TextView>view(R.id.login_display_name).getText().toString());
        assertEquals(server.address(), app.<TextView>view(R.id.login_server_name).getText().toString());

        // The server refuses a request signed with a key it does not know for this device, which
        // the app reports as a device waiting for approval.
        Context context = app.activity;
        FoldrLogin alice = app.storedAccounts().get(0);
        String key = SigningKeys.loadSigningKey(context, server.address(), "alice");
        RequestSigner.setupSigning(context, "a-key-the-server-never-gave", alice.getAuthToken());
        app.click(R.id.login_submit);
        app.waitForDialog(app.activity.getString(R.string.DEVICE_NOT_APPROVED));

        RequestSigner.setupSigning(context, key, alice.getAuthToken()); // approved
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Retry
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
    }
}
