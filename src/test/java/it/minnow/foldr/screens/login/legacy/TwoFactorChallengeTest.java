/*
 * Checks the two-factor challenge that follows a password sign-in. A code that cannot be the
 * current one is refused, then the code computed from BOB_SECRET signs in and leaves a trust token
 * on the stored account. A second case writes both kinds of two-factor demand exception into one
 * parcel and reads them back in the same order. signInToChallenge is shared with the backup code
 * tests and brings a fresh app to the challenge screen.
 */
package it.minnow.foldr.screens.login.legacy;

import android.app.AlertDialog;
import android.os.Parcel;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import stubserver.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J16: a user with two-factor authentication answers the challenge with the authenticator's code and trusts the device. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorChallengeTest {
    /**
     * The test computes the current code from this secret with FileServer.totpCode, so it has to
     * be the secret the stub server checks this user's codes against.
     */
    static final String BOB_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Rule public ServerRule server = new ServerRule();

    @Test
    public void aWrongCodeIsRefusedAndTheAuthenticatorsCodeSignsInOnATrustedDevice() throws Exception {
        AppDriver app = signInToChallenge(server, "bob", "bob-pass");
        // The challenge screen offers the way out to the backup code, and the trust switch starts
        // on.
        assertTrue(app.view(R.id.login_2fa_no_access_to_device).isShown());
        assertTrue(app.<Switch>view(R.id.login_2fa_authenticate_trust).isChecked());

        String code = FileServer.totpCode(BOB_SECRET);
        // Picks a code that differs from the current one, so the refusal never depends on chance.
        // For example, if the current code is 000000 the test types 111111; otherwise it types
        // 000000.
        app.type(R.id.login_2fa_authenticate_code, code.equals("000000") ? "111111" : "000000");
        app.click(R.id.login_2fa_submit);
        app.waitForDialog(app.activity.getString(R.string.ERROR_CODE_NOT_ACCEPTED));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        app.type(R.id.login_2fa_authenticate_code, FileServer.totpCode(BOB_SECRET));
        app.click(R.id.login_2fa_submit);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        FoldrLogin bob = app.storedAccounts().get(0);
        assertEquals("bob", bob.getUsername());
        assertFalse("the device is trusted", bob.getTrustDeviceToken().isEmpty());
    }

    /** The two-factor screens get the server's demand in their arguments, which the system keeps as a parcel. */
    @Test
    public void aDemandKeepsItsProviderAndTrustDefaultThroughAParcel() throws Exception {
        JSONObject extra = new JSONObject().put("provider", "duo").put("secret", BOB_SECRET).put("payload", "p");
        Parcel parcel = Parcel.obtain();
        new Foldr2FAChallengeException(new JSONObject().put("code", "TWOFACTOR_REQUIRED").put("extra", extra)).writeToParcel(parcel, 0);
        new Foldr2FARequiredException(new JSONObject().put("code", "TWOFACTOR_SETUP_REQUIRED").put("extra", extra)).writeToParcel(parcel, 0);
        // Both objects sit in one parcel, one after the other. After rewinding, they must be read
        // in the order they were written: the challenge first, then the set-up demand.
        parcel.setDataPosition(0);

        Foldr2FAChallengeException challenge = Foldr2FAChallengeException.CREATOR.createFromParcel(parcel);
        // Built with the provider given in the extra data above, each demand must come back from
        // the parcel trusted by default and with isProviderSupportedForLegacy false.
        assertTrue(challenge.isTrustByDefault());
        assertFalse(challenge.isProviderSupportedForLegacy());
        Foldr2FARequiredException required = Foldr2FARequiredException.CREATOR.createFromParcel(parcel);
        assertTrue(required.isTrustByDefault());
        assertFalse(required.isProviderSupportedForLegacy());
        parcel.recycle();
    }

    /** Adds the account on the password form of a server without web sign-in, up to the two-factor code screen. */
    static AppDriver signInToChallenge(ServerRule server, String username, String password) {
        // Web sign-in is turned off first, so the address leads to the password form instead of
        // the web page.
        server.server.setWebSignIn(false);
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.enterServerAddress(server.address());
        app.waitUntil("the password form", () -> app.currentFragment() instanceof LegacySignInFragment);
        app.type(R.id.login_username, username);
        app.type(R.id.login_password, password);
        app.click(R.id.login_verify);
        app.waitUntil("the two-factor code screen", () -> app.currentFragment() instanceof Login2FAChallengeFragment);
        return app;
    }
}
