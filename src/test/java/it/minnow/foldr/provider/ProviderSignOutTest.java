/*
 * Signs in through the app in Shared mode, checks that the provider lists one root, then signs out
 * from the Me tab and confirms. The provider then lists no root, which shows that the app's
 * sign-out reaches the provider's shared session.
 */
package it.minnow.foldr.provider;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.me.MeScreenFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;

/** J21 and J54 in shared mode: signing out in the app signs the provider out too. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignOutTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void signingOutInTheAppSignsTheProviderOut() throws Exception {
        AppDriver app = ProviderSharedModeTest.signInShared(server);
        OtherApp other = new OtherApp();
        assertEquals(1, other.roots().size());

        // Tab 3 is the Me tab, which the next line waits for before tapping Sign Out.
        app.activity.getActionBar().getTabAt(3).select();
        app.waitUntil("the Me tab", () -> app.currentFragment() instanceof MeScreenFragment);
        app.click(R.id.me_screen_sign_out);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Yes, continue
        // The roots query drives the main looper while it waits, so work posted by the sign-out
        // can run first.
        assertEquals(0, other.roots().size());
    }
}
