/*
 * Checks the passcode screen from the app's side and from its own. Preferences set before launch
 * turn on the passcode and lock-on-wake. The test takes each PasscodeActivity request the app
 * starts and builds that activity from the same intent with passcodeScreen. It types digits with
 * keypad, then uses returnResult to feed the screen's result code and intent back to the app, as
 * the system would once the screen finishes. The app activity and controller come from AppDriver.
 */
package it.minnow.foldr.screens.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.PasscodeState;
import it.minnow.foldr.testing.AppDriver;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passcode screen over the app at start and, with lock-on-wake, on coming back from the background (J4). */
@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    private AppDriver app;

    /** The passcode screen the app asked for, opened as Android would open it. */
    private ActivityController<PasscodeActivity> passcodeScreen(Intent request) {
        // The request has to name PasscodeActivity and the unlock mode; the default of -1 makes a
        // missing extra fail the check.
        assertEquals(PasscodeActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(PasscodeState.UNLOCK_PASSCODE.getId(), request.getIntExtra("screen_mode", -1));
        // setup runs the activity up to resumed and visible, so the widget sizes checked below
        // have been measured.
        return Robolectric.buildActivity(PasscodeActivity.class, request).setup();
    }

    /**
     * For each digit, every key in the four keypad rows is compared by label and each match is
     * clicked; a digit with no key is skipped silently.
     */
    private static void keypad(PasscodeActivity screen, String code) {
        for (char digit : code.toCharArray()) {
            for (int row : new int[] { R.id.passcode_keypad_row1, R.id.passcode_keypad_row2, R.id.passcode_keypad_row3, R.id.passcode_keypad_row4 }) {
                ViewGroup keys = (ViewGroup) screen.findViewById(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    Button key = (Button) keys.getChildAt(i);
                    if (key.getText().toString().equals(String.valueOf(digit))) key.performClick();
                }
            }
        }
    }

    /** Hands the passcode screen's result back to the app and closes the screen. */
    private void returnResult(Intent request, ActivityController<PasscodeActivity> screen) {
        // Delivers the result the passcode screen set to the app's current activity, matched to
        // the original request.
        shadowOf(app.controller.get()).receiveResult(request, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        // The screen is closed afterwards, and idling lets the app act on the result.
        screen.pause().stop().destroy();
        app.idle();
    }

    /** On a phone's width the four fields are squares as tall as the row of dots. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void theAppAsksForThePasscodeAtStartAndOnComingBack() {
        // These settings go in before launch, so the first screen the app starts is the passcode.
        Context context = RuntimeEnvironment.getApplication();
        AppMode.setAppMode(context, AppMode.PERSONAL);
        Configuration.setPasscode(context, "1234");
        Configuration.setPasscodeEnabled(context, true);
        Configuration.setLockOnWakeEnabled(context, true);

        app = AppDriver.launch();
        Intent request = shadowOf(app.activity).getNextStartedActivity();
        ActivityController<PasscodeActivity> screen = passcodeScreen(request);
        PasscodeEntryWidget dots = (PasscodeEntryWidget) screen.get().findViewById(R.id.passcode_entry_widget);
        // Each field must fill the widget's height from top to bottom and be as wide as it is
        // tall.
        for (int i = 0; i < dots.getChildCount(); i++) {
            View field = dots.getChildAt(i);
            assertEquals(0, field.getTop());
            assertEquals(dots.getHeight(), field.getBottom());
            assertEquals(field.getHeight(), field.getWidth());
        }

        // "12" shows as two filled dots; "00" then completes the wrong four-digit code 1200, which
        // clears the entry and keeps the screen open.
        keypad(screen.get(), "12");
        assertEquals("12", dots.getPasscode());
        keypad(screen.get(), "00");
        assertFalse(screen.get().isFinishing());
        assertEquals("", dots.getPasscode());
        // Runs whatever the main looper has delayed by up to 300 ms before the next code is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        keypad(screen.get(), "1234");
        // The right code finishes the screen at once.
        assertTrue(screen.get().isFinishing());
        returnResult(request, screen);
        // An unlock stores a last-authentication time and starts nothing further.
        assertTrue(Configuration.getLastAuthenticationTimestamp(context) > 0);
        assertEquals(null, shadowOf(app.activity).getNextStartedActivity());

        // Turning the device recreates the screen; that is no coming back, so nothing is asked.
        app.controller.recreate();
        app.idle();
        // Read from the controller's current activity, since recreate replaces the activity the
        // controller holds.
        assertEquals(null, shadowOf(app.controller.get()).getNextStartedActivity());

        // Home, then back to the app: lock-on-wake asks again; Back on it leaves for the launcher.
        app.controller.pause().stop();
        // The stop itself records when the app went to the background.
        assertTrue(Configuration.getLastBackgroundedTimestamp(context) > 0);
        app.controller.restart().resume();
        request = shadowOf(app.activity).getNextStartedActivity();
        screen = passcodeScreen(request);
        // Back on the lock screen yields a result that the app answers by starting the home
        // launcher instead of showing itself.
        screen.get().onBackPressed();
        returnResult(request, screen);
        Intent launcher = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
    }
}
