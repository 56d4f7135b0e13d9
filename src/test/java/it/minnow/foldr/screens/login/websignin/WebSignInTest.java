/*
 * Walks through web sign-in with the test standing in for the page. It checks the URL loaded into
 * the WebView, then finishes the page once for a user whose sign-in ends in an error and once for
 * a user who succeeds. The failed try leads back to the server address screen, so the later
 * success lands on the sign-in screen. There a tap is needed before the account, its tokens and
 * its signing key are stored.
 */
package it.minnow.foldr.screens.login.websignin;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.SigningKeys;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.screens.login.serveraddress.ServerAddressFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: web sign-in, with the test playing the browser the WebView would be. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void anErrorFromTheSignInPageIsShownAndASuccessStoresTheAccount() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.enterServerAddress(server.address());
        app.waitUntil("the web sign-in screen", () -> app.currentFragment() instanceof WebSignInFragment);
        // Robolectric's WebView shadow records the last URL loaded. The query is cleared to
        // compare the base address, then device_signing=1 is checked on its own.
        Uri page = Uri.parse(shadowOf(app.<WebView>view(R.id.foldr_web_sign_in_screen_webview)).getLastLoadedUrl());
        assertEquals("https://" + server.address() + "/external/signin", page.buildUpon().clearQuery().build().toString());
        assertEquals("1", page.getQueryParameter("device_signing"));

        // dave must change his password first: the page ends with an error result.
        app.finishWebPage(app.signInOnWebPage("dave", "dave-pass"));
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_MUST_CHANGE_PASSWORD));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // An error ends the attempt. No account is stored and the address screen comes back with
        // its progress bar hidden, so Continue can be tapped again without retyping the address.
        app.waitUntil("the server address screen", () -> app.currentFragment() instanceof ServerAddressFragment);
        assertTrue(app.storedAccounts().isEmpty());
        assertFalse(app.view(R.id.foldr_signin_address_progress_bar).isShown());

        app.click(R.id.foldr_signin_address_submit_button);
        app.waitUntil("the web sign-in screen", () -> app.currentFragment() instanceof WebSignInFragment);
        app.finishWebPage(app.signInOnWebPage("alice", "alice-pass"));
        // The failed try ended the adding of an account, so the Foldr tab waits for a tap on Sign in.
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);
        assertEquals("Alice Plain", app.<TextView>view(R.id.login_display_name).getText().toString());
        app.click(R.id.login_submit);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        FoldrLogin alice = app.storedAccounts().get(0);
        assertEquals("alice", alice.getUsername());
        assertEquals(server.address(), alice.getServer());
        assertFalse(alice.getAuthToken().isEmpty());
        assertFalse(alice.getRefreshToken().isEmpty());
        // A signing key must have been stored for this server and user name, alongside the auth
        // and refresh tokens.
        assertTrue(SigningKeys.loadSigningKey(app.activity, server.address(), "alice") != null);
    }
}
