/*
 * Signs in, switches to the Me tab by TabTypeMe's navigation index, and taps sign out twice.
 * Declining the confirmation keeps the session; accepting it ends the session and brings up the
 * sign-in fragment. The activity's logged-in flag is checked right after each button, and the
 * saved account list is checked last.
 */
package it.minnow.foldr.screens.me;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity.TabType;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J21: signing out from the Me tab, after an "Are you sure?". */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void signOutAsksFirstThenReturnsTheFoldrTabToSignIn() throws Exception {
        AppDriver app = AppDriver.signInAsAlice(server);
        // The tab is selected by the enum's ordinal, so the action bar's tab order has to follow
        // TabType's declaration order.
        app.activity.getActionBar().setSelectedNavigationItem(TabType.TabTypeMe.ordinal());
        app.waitUntil("the Me tab", () -> app.currentFragment() instanceof MeScreenFragment);

        app.click(R.id.me_screen_sign_out);
        app.waitForDialog(app.activity.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE));
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // No, thanks
        assertTrue(app.activity.getIsLoggedIn());

        app.click(R.id.me_screen_sign_out);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Yes, continue
        assertFalse(app.activity.getIsLoggedIn());
        // The flag is already false when the click returns, but the sign-in fragment arrives
        // later, hence the wait.
        app.waitUntil("the sign-in screen", () -> app.currentFragment() instanceof LoginFragment);
        assertEquals(app.activity.getString(R.string.SIGN_IN), app.activity.getTitle().toString());
        // The account stays saved for the next sign-in.
        assertEquals("alice", app.storedAccounts().get(0).getUsername());
    }
}
