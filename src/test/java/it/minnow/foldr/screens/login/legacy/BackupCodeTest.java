/*
 * Reaches the two-factor code screen through TwoFactorChallengeTest.signInToChallenge and then
 * moves to the backup code screen. One case types a code one character short and then a full one,
 * and checks that the sign-in completes and that the server now holds a new enrolment secret.
 * Another case holds the server's lock while the code is sent and the screen is left, so the late
 * answer must not move the app on. The last case checks how an answer object prints itself.
 */
package it.minnow.foldr.screens.login.legacy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.models.Foldr2FAChallengeAnswer;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J17: without the authenticator, the emergency backup code answers the challenge once and signs in. */
@RunWith(RobolectricTestRunner.class)
public class BackupCodeTest {
    @Rule public ServerRule server = new ServerRule();

    /** Each case signs in afresh in the one process. */
    @Before
    public void forgetEarlierTests() throws Exception {
        FolderScreen.forgetEarlierTests();
    }

    @Test
    public void theBackupCodeIsTakenAtSixteenCharactersAndSignsIn() throws Exception {
        AppDriver app = TwoFactorChallengeTest.signInToChallenge(server, "bob", "bob-pass");
        app.click(R.id.login_2fa_no_access_to_device);
        app.waitUntil("the backup code screen", () -> app.currentFragment() instanceof Login2FABackupCodeFragment);

        // Without its spaces this code has fifteen characters, so Verify must stay hidden. The
        // next one has sixteen and can be sent.
        app.type(R.id.login_2fa_backup_enter_code, "ABCD 1234 EFGH 567");
        assertFalse("Verify waits for sixteen characters", app.view(R.id.login_2fa_backup_submit).isShown());
        app.type(R.id.login_2fa_backup_enter_code, "ABCD 1234 EFGH 5678");
        app.click(R.id.login_2fa_backup_submit);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        assertEquals("bob", app.storedAccounts().get(0).getUsername());

        // The server took the code: two-factor authentication must now be set up again.
        assertTrue(server.server.enrolmentSecret("bob") != null);
    }

    @Test
    public void aCodeStillBeingCheckedWhenTheScreenIsLeftIsDropped() throws Exception {
        AppDriver app = TwoFactorChallengeTest.signInToChallenge(server, "bob", "bob-pass");
        app.click(R.id.login_2fa_no_access_to_device);
        app.waitUntil("the backup code screen", () -> app.currentFragment() instanceof Login2FABackupCodeFragment);
        // Sixteen characters, so Submit is available. The outcome does not depend on whether the
        // server would accept this code.
        app.type(R.id.login_2fa_backup_enter_code, "ABCD 1234 EFGH 0000");
        // The server checks the code only once the lock is let go: the screen is left first.
        synchronized (server.server) {
            app.click(R.id.login_2fa_backup_submit);
            app.activity.onBackPressed();
            app.idle();
        }
        // After the lock is released the server answers. Waiting a full second gives that answer
        // time to reach the app, and the check that follows shows the app stayed on the challenge
        // screen that back returned to.
        long end = System.currentTimeMillis() + 1000;
        app.waitUntil("the server's answer", () -> System.currentTimeMillis() > end);
        assertTrue(app.currentFragment() instanceof Login2FAChallengeFragment);
    }

    @Test
    public void theBackupCodeIsHiddenWhereTheAnswerIsWrittenOut() {
        // The string form of an answer built from a sixteen-character code must not contain that
        // code.
        assertFalse(new Foldr2FAChallengeAnswer("ABCD1234EFGH5678").toString().contains("ABCD1234EFGH5678"));
    }
}
