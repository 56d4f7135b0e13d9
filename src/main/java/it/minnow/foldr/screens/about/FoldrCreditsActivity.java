package it.minnow.foldr.screens.about;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.ListView;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;

/**
 * Credits for all those who have contributed to making Foldr what it is.
 */

public class FoldrCreditsActivity extends FoldrBaseActivity {

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized after loosing it's previous
     *                           state - otherwise null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foldr_credits_screen);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) actionBar.setTitle(R.string.CREDITS);

        // Hook up the adapter.
        final ListView listView = (ListView)findViewById(R.id.credits_list);
        // If the layout has no credits list, the screen shows without any entries.
        if (null != listView) {
            // The array alternates title and body entries. The adapter pairs them and drops an
            // unpaired last entry.
            final String[] creditsList = getResources().getStringArray(R.array.credits_list);
            listView.setAdapter(new FoldrCreditsAdapter(this, creditsList));
        }
    }

    /**
     * Change the main menu item's visibility.
     *
     * @param canSetVisible if true, will make the menu item visible
     */
    @Override
    protected void setMainMenuItemIsVisible(boolean canSetVisible) {
        // Stub - this screen has no main menu item.
    }
}
