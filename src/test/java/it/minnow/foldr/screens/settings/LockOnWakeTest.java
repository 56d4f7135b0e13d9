/*
 * A single Robolectric test of the lock-on-wake switches on Settings. It stores passcode 1234 and
 * enables it before the first activity opens, so the screen asks for the passcode at once.
 * SettingsScreenTest.keypad answers that prompt and each later one. Every tap then needs the
 * passcode again before Configuration and the switch change. The document-provider switch is shown
 * only while lock-on-wake is on. Turning lock-on-wake off stores the document-provider setting as
 * enabled again, even after it was switched off.
 */
package it.minnow.foldr.screens.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock-on-wake switches on the Settings screen (J7). One test in its own JVM: the first screen
 * to open in a process asks for the passcode, which the test answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LockOnWakeTest {

    private static void tap(Activity settings, int id) {
        settings.findViewById(id).performClick();
        // Idling runs the work the click posted, so the passcode request has started before keypad
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity settings, int id) {
        // Compares against VISIBLE only, so both GONE and INVISIBLE count as hidden; parents are
        // not checked.
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theLockOnWakeSwitchesAskForThePasscode() {
        Context context = RuntimeEnvironment.getApplication();
        Configuration.setPasscode(context, "1234");
        Configuration.setPasscodeEnabled(context, true);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        // The process has just started, so the app first asks for the passcode to unlock.
        SettingsScreenTest.keypad(settings, "1234");
        // Unlocking records an authentication time.
        assertTrue(Configuration.getLastAuthenticationTimestamp(context) > 0);
        CustomSwitch lockOnWake = (CustomSwitch) settings.findViewById(R.id.settings_screen_lock_on_wake_switch);
        CustomSwitch documentProvider = (CustomSwitch) settings.findViewById(R.id.settings_screen_lock_on_wake_document_provider_switch);
        assertFalse(lockOnWake.isChecked());

        tap(settings, R.id.settings_screen_lock_on_wake_switch);
        // keypad returns the passcode screen's title, which must ask for the current passcode.
        assertEquals(settings.getString(R.string.ENTER_CURRENT_PASSCODE), SettingsScreenTest.keypad(settings, "1234"));
        assertTrue(Configuration.isLockOnWakeEnabled(context));
        assertTrue(lockOnWake.isChecked());
        assertTrue(shown(settings, R.id.settings_screen_lock_on_wake_document_provider_switch));
        // Turning lock-on-wake on reveals the document-provider switch already checked.
        assertTrue(documentProvider.isChecked());

        tap(settings, R.id.settings_screen_lock_on_wake_document_provider_switch);
        SettingsScreenTest.keypad(settings, "1234");
        // Switching the document-provider option off also needs the passcode, and then stores
        // false.
        assertFalse(Configuration.isLockOnWakeDocumentProviderEnabled(context));
        assertFalse(documentProvider.isChecked());

        tap(settings, R.id.settings_screen_lock_on_wake_switch);
        SettingsScreenTest.keypad(settings, "1234");
        assertFalse(Configuration.isLockOnWakeEnabled(context));
        assertFalse(lockOnWake.isChecked());
        assertFalse(shown(settings, R.id.settings_screen_lock_on_wake_document_provider_switch));
        // Turning lock-on-wake off stores the document-provider option as enabled again, though it
        // was switched off above.
        assertTrue(Configuration.isLockOnWakeDocumentProviderEnabled(context));
    }

}
