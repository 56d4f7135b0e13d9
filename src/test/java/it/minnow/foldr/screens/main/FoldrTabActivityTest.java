/*
 * Starts FoldrTabActivity the way the launcher would and checks the first-run mode dialog and the
 * four tabs. start builds the activity from the package's launch intent and runs the main looper
 * until idle. chooseMode clicks a button on the latest dialog and idles again, so each assertion
 * sees the screen after all posted work has run. The mode lasts beyond the activity, so a test
 * that starts twice resets it in between.
 */
package it.minnow.foldr.screens.main;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.screens.files.ListFavouritesFragment;
import it.minnow.foldr.screens.login.home.LoginFragment;
import it.minnow.foldr.screens.login.serveraddress.ServerAddressFragment;
import it.minnow.foldr.screens.me.MeScreenFragment;
import it.minnow.foldr.screens.search.SearchScreenFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the first-run choice of mode and the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class FoldrTabActivityTest {

    private FoldrTabActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible. Idling
        // the main looper afterwards runs the work those steps posted, such as showing the mode
        // dialog.
        FoldrTabActivity activity = Robolectric.buildActivity(FoldrTabActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private AlertDialog chooseMode(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private boolean shown(FoldrTabActivity activity, int id) {
        // True only for View.VISIBLE; INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theFirstRunAsksForAModeAndCannotBeDismissedWithoutOne() {
        FoldrTabActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.WELCOME_TO_FOLDR), shadowOf(dialog).getTitle().toString());

        // Back goes to the dialog itself, which must stay open and leave the mode unset.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(null, AppMode.getAppMode(activity));
    }

    @Test
    public void personalShowsTheAccountSignInAndSharedTheServerForm() {
        FoldrTabActivity activity = start();
        // The positive button chooses personal mode and the negative one chooses shared mode.
        chooseMode(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppMode.PERSONAL, AppMode.getAppMode(activity));
        // With no account yet, personal mode goes straight on to adding one.
        assertTrue(activity.getCurrentFragment() instanceof ServerAddressFragment);

        // The mode and the adding-account flag outlive the first activity. Both are cleared so
        // that the second start is a first run again and shows the mode dialog.
        AppMode.setAppMode(activity, null);
        LoginManager.setIsAddingAccount(false);
        activity = start();
        chooseMode(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AppMode.SHARED, AppMode.getAppMode(activity));
        // Shared mode shows the classic form, with its address, user name and password fields,
        // instead of the newer sign-in container.
        assertFalse(shown(activity, R.id.new_login_container));
        assertTrue(shown(activity, R.id.classic_login_container));
        assertTrue(shown(activity, R.id.address));
        assertTrue(shown(activity, R.id.username));
        assertTrue(shown(activity, R.id.password));
    }

    @Test
    public void theFourTabsShowTheirRoots() {
        FoldrTabActivity activity = start();
        ActionBar bar = activity.getActionBar();
        String[] titles = { "Foldr", "Search", "My Device", "Me" };
        Class<?>[] roots = { LoginFragment.class, SearchScreenFragment.class, ListFavouritesFragment.class, MeScreenFragment.class };
        assertEquals(4, bar.getTabCount());
        // Walks the tabs from the last to the first. For each one it selects the tab, idles so the
        // switch happens, and checks that the tab's root fragment is current and visible.
        for (int i = 3; i >= 0; i--) {
            ActionBar.Tab tab = bar.getTabAt(i);
            assertEquals(titles[i], ((TextView) tab.getCustomView().findViewById(R.id.tab_title_name)).getText().toString());
            tab.select();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(roots[i].isInstance(activity.getCurrentFragment()));
            assertTrue(activity.getCurrentFragment().isVisible());
        }
    }
}
