/*
 * A Robolectric test of shared mode's automatic sign-out. It signs in through the login screen
 * choosing Shared. It opens Settings by building the activity from the intent the Me tab's menu
 * starts, and fakes time away by moving the stored backgrounded timestamp into the past between
 * pause/stop and restart/resume. With the default Never period, an hour away keeps the session;
 * after one minute is chosen, a minute away returns to the login screen. The helpers use the app
 * field, so the test launches the app before calling them.
 */
package it.minnow.foldr.screens.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.models.AutoLogout;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.screens.me.MeScreenFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared mode: signing out after the idle period chosen in Settings (J5). */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {
    /**
     * Provides the server address typed on the login screen and answers the sign-in.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    private AppDriver app;

    /** Opens Settings from the Me tab's menu. */
    private ActivityController<SettingsScreen> openSettings() {
        // Tab index 3 is the Me tab, whose options menu holds Settings.
        app.activity.getActionBar().getTabAt(3).select();
        app.waitUntil("the Me tab", () -> app.currentFragment() instanceof MeScreenFragment);
        shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.menu_drop_down_item, 0);
        // The drop-down item opens a menu tagged UploadsMenu; choosing Settings starts an activity
        // whose intent is captured next.
        choose(app.activity, "UploadsMenu", app.activity.getString(R.string.SETTINGS));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // Robolectric does not start activities from intents itself, so Settings is built from the
        // captured intent and taken through setup.
        return Robolectric.buildActivity(SettingsScreen.class, intent).setup();
    }

    /** Back from Settings, then to the Foldr tab. */
    private void closeSettings(ActivityController<SettingsScreen> settings) {
        settings.get().onBackPressed();
        // Finishes the Settings lifecycle so it does not stay resumed alongside the main activity.
        settings.pause().stop().destroy();
        app.activity.getActionBar().getTabAt(0).select();
        app.idle();
    }

    /** Picks the entry with this text in the menu the activity shows under this tag. */
    private void choose(Activity activity, String tag, String text) {
        app.idle();
        DialogFragment menu = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ListView items = (ListView) menu.getView().findViewById(R.id.foldr_menu_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            FoldrMenuItem item = (FoldrMenuItem) items.getAdapter().getItem(i);
            // Every entry whose text matches is clicked, with a null view and i as both position
            // and id; null items are skipped.
            if (item != null && item.getText(activity).equals(text)) items.performItemClick(null, i, i);
        }
        app.idle();
    }

    /** Home, then back to the app after this many minutes. */
    private void awayFor(int minutes) {
        Context context = app.activity;
        app.controller.pause().stop();
        // pause().stop() must have stored the backgrounded time, which the positive check
        // confirms.
        long backgrounded = Configuration.getLastBackgroundedTimestamp(context);
        assertTrue(backgrounded > 0);
        // Moving the stamp back minutes × 60000 ms makes the return look that late, e.g. 60
        // minutes moves it back 3,600,000 ms; the L keeps the product in long arithmetic.
        Configuration.setLastBackgroundedTimestamp(context, backgrounded - minutes * 60000L);
        app.controller.restart().resume();
        app.idle();
    }

    @Test
    public void sharedModeSignsOutAfterTheChosenIdlePeriodButNeverWithNever() throws Exception {
        app = AppDriver.launch();
        // The negative button of the first-run dialog selects Shared mode.
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // Shared
        app.type(R.id.address, server.address());
        app.type(R.id.username, "alice");
        app.type(R.id.password, "alice-pass");
        app.click(R.id.login_submit);
        // A certificate prompt appears and must be accepted before the shares list can load.
        app.waitUntil("the certificate prompt", () -> app.dialogShowing());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);

        ActivityController<SettingsScreen> settings = openSettings();
        TextView period = (TextView) settings.get().findViewById(R.id.settings_screen_auto_logout_value);
        // Before any choice the period reads Never.
        assertEquals(AutoLogout.AUTO_LOGOUT_NEVER.getStringValue(app.activity), period.getText().toString());
        closeSettings(settings);

        awayFor(60);
        assertTrue(app.currentFragment() instanceof ListSharesFragment);
        // With Never, an hour away leaves the user on the shares list and signed in.
        assertTrue(app.activity.getIsLoggedIn());

        settings = openSettings();
        settings.get().findViewById(R.id.settings_screen_auto_logout_button).performClick();
        choose(settings.get(), "AutoLogoutPopup", AutoLogout.AUTO_LOGOUT_01_MINS.getStringValue(app.activity));
        // One minute is stored as 60000 ms.
        assertEquals(60000, Configuration.getAutoLogoutPeriod(app.activity));
        period = (TextView) settings.get().findViewById(R.id.settings_screen_auto_logout_value);
        assertEquals(AutoLogout.AUTO_LOGOUT_01_MINS.getStringValue(app.activity), period.getText().toString());
        closeSettings(settings);

        awayFor(1);
        // A backgrounded stamp exactly one period old is enough to sign out.
        assertFalse(app.activity.getIsLoggedIn());
        assertTrue(app.currentFragment() instanceof LoginFragment);
        // The login screen asks for the password again after the automatic sign-out.
        assertTrue(app.activity.findViewById(R.id.password).isShown());
    }
}
