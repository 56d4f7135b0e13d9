/*
 * Takes a user who must enrol in two-factor authentication through the password form to the set-up
 * screen, using signInToSetup. One case decodes the QR code bitmap with ZXing and compares it, the
 * secret text and the backup code with what the stub server holds, then tries a wrong first code
 * and the right one. The other case sends a code while holding the server's lock, and pauses,
 * resumes and leaves the screen before the answer can arrive.
 */
package it.minnow.foldr.screens.login.legacy;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import stubserver.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15: a user who must set up two-factor authentication scans the QR code and confirms with a first code. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorSetupTest {
    @Rule public ServerRule server = new ServerRule();

    /** Each case signs in afresh in the one process. */
    @Before
    public void forgetEarlierTests() throws Exception {
        FolderScreen.forgetEarlierTests();
    }

    @Test
    public void aCodeStillBeingCheckedWhenTheScreenIsLeftAfterAPauseIsDropped() throws Exception {
        AppDriver app = signInToSetup();
        app.click(R.id.login_2fa_setup_continue);
        app.waitUntil("the code screen", () -> app.currentFragment() instanceof Login2FAChallengeFragment);
        // Six digits make Verify available. Whether they are right does not matter, since the
        // answer comes only after the screen has been left.
        app.type(R.id.login_2fa_authenticate_code, "000000");
        // The server answers only once the lock is let go: the screen is paused, resumed and left first.
        synchronized (server.server) {
            app.click(R.id.login_2fa_submit);
            app.controller.pause().resume();
            app.activity.onBackPressed();
            app.idle();
        }
        // Once the lock is released the server answers. A second later the app must still show the
        // set-up screen that back returned to, so the late answer did not move it.
        long end = System.currentTimeMillis() + 1000;
        app.waitUntil("the server's answer", () -> System.currentTimeMillis() > end);
        assertTrue(app.currentFragment() instanceof Login2FARequiredFragment);
    }

    /** Signs carol in on the password form, up to the two-factor set-up screen. */
    private AppDriver signInToSetup() {
        server.server.setWebSignIn(false);
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.enterServerAddress(server.address());
        app.waitUntil("the password form", () -> app.currentFragment() instanceof LegacySignInFragment);
        app.type(R.id.login_username, "carol");
        app.type(R.id.login_password, "carol-pass");
        app.click(R.id.login_verify);
        app.waitUntil("the two-factor set-up screen", () -> app.currentFragment() instanceof Login2FARequiredFragment);
        return app;
    }

    @Test
    public void theQrCodeAndSecretSetUpTheAuthenticatorAndItsFirstCodeSignsIn() throws Exception {
        AppDriver app = signInToSetup();

        // The authenticator reads the QR code; the secret and the backup code are shown as text too.
        String secret = server.server.enrolmentSecret("carol");
        // The QR image is filled in after the screen opens, so the test waits for a drawable
        // before reading its bitmap.
        app.waitUntil("the QR code", () -> app.<ImageView>view(R.id.login_2fa_setup_qr_code_image).getDrawable() != null);
        Bitmap qr = ((BitmapDrawable) app.<ImageView>view(R.id.login_2fa_setup_qr_code_image).getDrawable()).getBitmap();
        // ZXing reads the bitmap from its ARGB pixels. They are copied row by row into one array
        // of width times height, turned into luminance, binarized and decoded as a QR code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text must be a TOTP provisioning URI that carries the enrolment secret the
        // server holds for this user. The failure message shows the decoded text.
        assertTrue(scanned, scanned.startsWith("otpauth://totp/") && scanned.contains("secret=" + secret));
        assertEquals(secret, app.<TextView>view(R.id.login_2fa_setup_qr_code_text).getText().toString());
        // The backup code is shown as sixteen characters, the same count the backup code screen
        // waits for.
        assertEquals(16, app.<TextView>view(R.id.login_2fa_setup_backup_code).getText().length());

        app.click(R.id.login_2fa_setup_continue);
        app.waitUntil("the code screen", () -> app.currentFragment() instanceof Login2FAChallengeFragment);
        // Unlike the challenge after an ordinary password sign-in, this screen hides the backup
        // code link.
        assertFalse("no backup code before one is set up", app.view(R.id.login_2fa_no_access_to_device).isShown());
        assertTrue(app.<Switch>view(R.id.login_2fa_authenticate_trust).isChecked());

        app.type(R.id.login_2fa_authenticate_code, "00000");
        assertFalse("Verify waits for six digits", app.view(R.id.login_2fa_submit).isShown());
        String code = FileServer.totpCode(secret);
        // As in the challenge test, the typed code is made to differ from the current one. During
        // set-up the refusal shows ERROR_GENERIC instead of the challenge's
        // ERROR_CODE_NOT_ACCEPTED.
        app.type(R.id.login_2fa_authenticate_code, code.equals("000000") ? "111111" : "000000");
        app.click(R.id.login_2fa_submit);
        app.waitForDialog(app.activity.getString(R.string.ERROR_GENERIC));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        app.type(R.id.login_2fa_authenticate_code, FileServer.totpCode(secret));
        app.click(R.id.login_2fa_submit);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        FoldrLogin carol = app.storedAccounts().get(0);
        assertEquals("carol", carol.getUsername());
        assertFalse("the device is trusted", carol.getTrustDeviceToken().isEmpty());
        // No enrolment secret is left pending once the first code has been accepted.
        assertEquals(null, server.server.enrolmentSecret("carol")); // enrolled
    }
}
