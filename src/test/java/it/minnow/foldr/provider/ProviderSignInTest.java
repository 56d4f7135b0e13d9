package it.minnow.foldr.provider;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import it.minnow.foldr.utils.NotificationUtils.NotificationType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J54 in personal mode: with no account the provider shows no root and asks for one; switched off
 * in Settings it shows no root; switched on again it signs in on demand with the stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {
    @Rule public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theProviderSignsInOnDemandUnlessSwitchedOffInSettings() throws Exception {
        OtherApp app = new OtherApp();
        assertEquals(0, app.roots().size());
        Notification addAccount = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationType.DocumentProviderNoAccount.GetValue());
        assertEquals(context.getString(R.string.ADD_ACCOUNT), addAccount.extras.getString(Notification.EXTRA_TITLE));
        try {
            app.run(() -> app.resolver.openFileDescriptor(app.document("/1/notes.txt"), "r"));
            fail("a document opened while signed out");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }

        AppDriver.signInAsAlice(server);
        assertEquals(1, app.roots().size());

        // The provider's switch is shown while lock on wake is on, which needs a passcode.
        Configuration.setPasscode(context, "1357");
        Configuration.setPasscodeEnabled(context, true);
        Configuration.setLockOnWakeEnabled(context, true);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        tapProviderSwitch(settings);
        assertEquals(0, app.roots().size());

        tapProviderSwitch(settings);
        assertEquals("Alice Plain", app.roots().get(0)[2]);
        assertEquals("Documents", app.children("foldr").get(0)[1]);
    }

    /** Taps the document provider's switch and confirms with the passcode, as the passcode screen returns it. */
    private static void tapProviderSwitch(SettingsScreen settings) {
        settings.findViewById(R.id.settings_screen_lock_on_wake_document_provider_switch).performClick();
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("result", "1357"));
    }
}
