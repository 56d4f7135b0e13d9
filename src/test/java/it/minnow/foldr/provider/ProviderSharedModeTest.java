/*
 * Signs in through the app in Shared mode, confirms that the provider shows a root, and then
 * backgrounds the app with the last-background timestamp set one full auto sign-out period back.
 * The next roots query returns nothing, and two notifications are posted. Tapping the sign-in
 * notification starts FoldrTabActivity, and once that intent is delivered the selected tab moves
 * from 3 to 0. signInShared is also used by ProviderSignOutTest.
 */
package it.minnow.foldr.provider;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.models.AutoLogout;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import it.minnow.foldr.utils.NotificationUtils.NotificationType;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J54 in shared mode: the provider shares the app's sign-in, signs itself out after the app has
 * been in the background longer than the auto sign-out period, and, as shared mode never signs in
 * on its own, posts notifications whose tap opens the app on its Foldr tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSharedModeTest {
    @Rule public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theProviderSignsOutAfterInactivityAndItsNotificationOpensTheFoldrTab() throws Exception {
        AppDriver app = signInShared(server);
        OtherApp other = new OtherApp();
        // One root while the shared sign-in is active.
        assertEquals(1, other.roots().size());

        Configuration.setAutoLogoutPeriod(context, AutoLogout.AUTO_LOGOUT_05_MINS.getPeriodMS());
        ActionBar bar = app.activity.getActionBar();
        // Tab 3 is selected here so that the later switch to index 0 can only come from the
        // notification's intent.
        bar.getTabAt(3).select();
        // Pausing and stopping the activity stands in for the user leaving the app.
        app.controller.pause().stop(); // the user leaves the app
        // ... and five minutes pass
        Configuration.setLastBackgroundedTimestamp(context, System.currentTimeMillis() - AutoLogout.AUTO_LOGOUT_05_MINS.getPeriodMS());
        // The provider is now signed out, so no root is listed.
        assertEquals(0, other.roots().size());

        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notifications are looked up by the id that each NotificationType value gives.
        Notification signedOut = notifications.getNotification(NotificationType.DocumentProviderAutoLogout.GetValue());
        assertEquals(context.getString(R.string.SIGNED_OUT), signedOut.extras.getString(Notification.EXTRA_TITLE));
        Notification signIn = notifications.getNotification(NotificationType.DocumentProviderSharedModeSignIn.GetValue());
        assertEquals(context.getString(R.string.SIGN_IN), signIn.extras.getString(Notification.EXTRA_TITLE));

        // Sending the PendingIntent records the activity start, which is read back on the next
        // line.
        signIn.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FoldrTabActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the notification's id under "NotificationId"; 0 is only the default
        // if the extra is missing.
        assertEquals(NotificationType.DocumentProviderSharedModeSignIn.GetValue(), opened.getIntExtra("NotificationId", 0));
        // The tab is unchanged until the intent is actually delivered to the activity.
        assertEquals(3, bar.getSelectedNavigationIndex());
        // Delivers the new intent and brings the activity back to the foreground, which is what
        // moves the tab selection.
        app.controller.newIntent(opened).restart().resume();
        app.idle();
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    /** Chooses Shared at the first start and signs in as alice. */
    static AppDriver signInShared(ServerRule server) throws Exception {
        // At the first start the app asks for a mode; the negative button chooses Shared.
        AppDriver app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Shared
        app.type(R.id.address, server.address());
        app.type(R.id.username, "alice");
        app.type(R.id.password, "alice-pass");
        app.click(R.id.login_submit);
        // The certificate prompt appears after submitting, and its positive button accepts so that
        // sign-in can continue.
        app.waitUntil("the certificate prompt", app::dialogShowing);
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Returns only once the shares list is showing, so callers start from a signed-in state.
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        return app;
    }
}
