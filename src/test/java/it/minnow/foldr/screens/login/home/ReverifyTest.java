/*
 * A Robolectric test of losing the device's tokens. After alice signs in, the server expires the
 * access tokens and revokes the refresh tokens. The next request shows the revoked-access dialog
 * and returns to the sign-in screen, where submitting again shows the same dialog and then opens
 * web sign-in titled VERIFY. Completing the web page lands on the shares list. Afterwards exactly
 * one stored account remains, with a refresh token that differs from the one saved before.
 */
package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.login.websignin.WebSignInFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** J13: when the server no longer takes the device's tokens, the user is sent back to sign in and verifies the account again. */
@RunWith(RobolectricTestRunner.class)
public class ReverifyTest {
    /**
     * Its server field exposes the controls that expire and revoke tokens.
     */
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void anExpiredAndRevokedSessionLeadsBackToSignInAndAFreshVerification() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(server);
        // Saved so that the final check can show the verification issued a new token.
        String oldRefreshToken = app.storedAccounts().get(0).getRefreshToken();

        server.server.expireAccessTokens();
        // Doing both means the app can neither use its access token nor renew it.
        server.server.revokeRefreshTokens();
        // Opening a share sends a request, which is what brings up the revoked dialog.
        app.tapText("Documents");
        app.waitForDialog(app.activity.getString(R.string.ERROR_DEVICE_ACCESS_REVOKED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);

        app.click(R.id.login_submit);
        // The saved account is refused again, so this dialog is the path into web sign-in.
        app.waitForDialog(app.activity.getString(R.string.ERROR_DEVICE_ACCESS_REVOKED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the web sign-in screen", () -> app.currentFragment() instanceof WebSignInFragment);
        assertEquals(app.activity.getString(R.string.VERIFY), app.activity.getTitle().toString());
        // The result of signing in on the page is passed to finishWebPage to complete the web
        // flow.
        app.finishWebPage(app.signInOnWebPage("alice", "alice-pass"));
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        FoldrLogin alice = app.storedAccounts().get(0);
        // The verified account replaces the old entry rather than adding a second one.
        assertEquals(1, app.storedAccounts().size());
        assertNotEquals(oldRefreshToken, alice.getRefreshToken());
    }
}
