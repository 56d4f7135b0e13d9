/*
 * Robolectric tests of the automatic sign-in at start. Each case first signs in as alice against
 * the rule's server and then restarts the app through AppDriver. The first case destroys the
 * activity while the restarted sign-in is pending, and checks that no uncaught exception appears
 * within three seconds. The second case turns the switch off through Settings and Accounts, then
 * restarts and checks that the app stays on the sign-in form.
 */
package it.minnow.foldr.screens.login.home;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.screens.accounts.AccountsActivity;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.settings.CustomSwitch;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: in personal mode the saved account signs in by itself when the app starts, unless switched off. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {
    /**
     * A fresh rule per case provides the server that AppDriver.signInAsAlice signs in against and
     * whose address the app stores.
     */
    @Rule public ServerRule server = new ServerRule();

    /** Each case signs in afresh in the one process. */
    @Before
    public void forgetEarlierTests() throws Exception {
        FolderScreen.forgetEarlierTests();
    }

    @Test
    public void closingTheAppWhileTheSignInWaitsEndsTheWaitQuietly() throws Exception {
        AppDriver first = AppDriver.signInAsAlice(server);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Catches exceptions that reach no handler on any thread, so a sign-in that fails after
        // the activity is gone is recorded instead of lost. The list is copy-on-write because
        // other threads may add to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AppDriver app = first.restart();
        // The restart starts the automatic sign-in, and the whole lifecycle is torn down before
        // that sign-in can finish.
        app.controller.pause().stop().destroy();
        long start = System.currentTimeMillis();
        // There is no event to wait for, so the condition only becomes true once more than 3000 ms
        // have passed since the teardown.
        app.waitUntil("three seconds", () -> System.currentTimeMillis() - start > 3000);
        // Restores the default so that later cases in the same process do not report into this
        // list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing against an empty list puts any recorded crash into the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void theAppSignsInByItselfAtStartUntilTheSwitchIsTurnedOff() throws Exception {
        AppDriver first = AppDriver.signInAsAlice(server);

        AppDriver app = first.restart();
        // With the switch still on, the restart reaches the shares list without a press on the
        // submit button.
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        // Settings (the cog on the sign-in screen), Accounts, and the switch.
        app.activity.onBackPressed();
        // Confirms leaving the shares list.
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);
        // The call returns true only when the menu handled the settings item.
        assertTrue(shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0));
        SettingsScreen settings = app.openStartedActivity(SettingsScreen.class);
        settings.findViewById(R.id.settings_screen_accounts_button).performClick();
        AccountsActivity accounts = app.openStartedActivity(AccountsActivity.class);
        CustomSwitch automatically = accounts.findViewById(R.id.login_automatically);
        assertTrue(automatically.isShown());
        assertTrue(automatically.isChecked());
        automatically.performClick();
        assertFalse(automatically.isChecked());
        // The click stores the setting at once, and it is read back through Configuration.
        assertFalse(Configuration.isLoginAutomatically(accounts));
        app.closeStartedActivity();
        // The first close is for Accounts and the second for Settings.
        app.closeStartedActivity();

        AppDriver next = app.restart();
        long start = System.currentTimeMillis();
        // Waits a fixed four seconds so that an automatic sign-in would have time to leave the
        // form before the checks below.
        next.waitUntil("four seconds", () -> System.currentTimeMillis() - start > 4000);
        assertTrue(next.currentFragment() instanceof LoginFragment);
        assertEquals(next.activity.getString(R.string.SIGN_IN), next.<Button>view(R.id.login_submit).getText().toString());
    }
}
