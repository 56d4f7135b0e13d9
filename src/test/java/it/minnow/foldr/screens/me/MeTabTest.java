package it.minnow.foldr.screens.me;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;

import it.minnow.foldr.R;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

/**
 * Signs in as alice and opens the Me tab. Each test class signs in once: the app keeps its
 * accounts in static fields, which only a fresh JVM (one per test class) starts without.
 */
abstract class MeTabTest {
    @Rule
    public final ServerRule server = new ServerRule();

    AppDriver app;

    /** Signs in, opens the Me tab and waits for the profile the server sends. */
    void openMeTab() throws Exception {
        app = AppDriver.signInAsAlice(server);
        app.activity.getActionBar().getTabAt(3).select();
        app.waitUntil("the profile", () -> app.currentFragment() instanceof MeScreenFragment && "Alice Plain".equals(text(R.id.me_screen_display_name)));
        app.waitUntil("the profile request to end", () -> !shown(R.id.me_screen_services_loading));
    }

    String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return app.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks the entry with this text in the menu shown under this tag. */
    void choose(String tag, String text) {
        app.idle();
        DialogFragment menu = (DialogFragment) app.activity.getFragmentManager().findFragmentByTag(tag);
        ListView items = (ListView) menu.getView().findViewById(R.id.foldr_menu_items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            FoldrMenuItem item = (FoldrMenuItem) items.getAdapter().getItem(i);
            if (item != null && item.getText(app.activity).equals(text)) items.performItemClick(null, i, i);
        }
        app.idle();
    }
}
