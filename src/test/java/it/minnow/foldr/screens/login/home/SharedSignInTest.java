package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8 in shared mode: the address, user name and password form on the Foldr tab, every time. */
@RunWith(RobolectricTestRunner.class)
public class SharedSignInTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theConfiguredServerAddressFillsTheFirstForm() {
        RuntimeEnvironment.getApplication().getSharedPreferences("FoldrPreferences", 0).edit().putString("address", server.address()).commit();
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Shared
        assertEquals(server.address(), app.<EditText>view(R.id.address).getText().toString());
    }

    @Test
    public void theFormChecksTheAddressSignsInAndKeepsOnlyTheServerAndUser() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Shared
        assertTrue(app.view(R.id.classic_login_container).isShown());

        app.type(R.id.address, ":8080");
        app.type(R.id.username, "alice");
        app.type(R.id.password, "alice-pass");
        app.click(R.id.login_submit);
        app.waitForDialog(app.activity.getString(R.string.ERROR_LOGIN_FAILED_NOT_FOUND));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The address may be typed with its scheme. The certificate is self-signed: once it is
        // accepted the sign-in goes on with what was typed.
        app.type(R.id.address, "https://" + server.address());
        app.type(R.id.password, "alice-pass");
        app.click(R.id.login_submit);
        app.waitUntil("the certificate prompt", app::dialogShowing);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        FoldrLogin stored = app.storedAccounts().get(0);
        assertEquals(server.address(), stored.getServer());
        assertEquals("alice", stored.getUsername());
        assertEquals("", stored.getPassword());
        assertEquals("", stored.getRefreshToken());

        // Back at the form, only the server is filled in for the next user.
        app.activity.onBackPressed();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);
        assertEquals(server.address(), app.<EditText>view(R.id.address).getText().toString());
        assertEquals("", app.<EditText>view(R.id.username).getText().toString());
    }
}
