package it.minnow.foldr.screens.about;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.screens.settings.SettingsScreen;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the Foldr section (J49): help in the browser, About with its privacy-policy link, Credits. */
@RunWith(RobolectricTestRunner.class)
public class AboutFoldrActivityTest {

    /**
     * Text of a view found in an activity; the overload below reads from a list row instead.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the button on the settings screen and opens the screen it starts. */
    private static <T extends Activity> T open(SettingsScreen settings, int button, Class<T> screen) {
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The target class is checked before building, so a button that opens the wrong screen
        // fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The activity is built from the started intent itself, so any extras it carries reach the
        // screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void helpAboutAndCreditsOpenFromSettings() {
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();

        settings.findViewById(R.id.settings_screen_help_button).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help is a plain ACTION_VIEW of the help URI rather than one of the app's own screens.
        assertEquals(Configuration.FOLDER_HELP_URI, help.getData());

        AboutFoldrActivity about = open(settings, R.id.settings_screen_about_button, AboutFoldrActivity.class);
        assertEquals(about.getString(R.string.ABOUT_FOLDR), about.getActionBar().getTitle().toString());
        // The version text is fixed here, so changing the app's version name means changing this
        // line.
        assertEquals("Version 4.1.7", text(about, R.id.about_version_name));
        // The year comes from the current calendar, so the screen must print the current year
        // rather than a fixed one.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Foldr. All rights reserved.", text(about, R.id.about_copyright));
        TextView privacy = (TextView) about.findViewById(R.id.about_privacy_policy);
        assertEquals("Privacy Policy", privacy.getText().toString());
        // The link is a URLSpan in the text; clicking the first span starts an ACTION_VIEW from
        // the About activity.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        links[0].onClick(privacy);
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://docs.example/privacy", policy.getDataString());

        FoldrCreditsActivity credits = open(settings, R.id.settings_screen_credits_button, FoldrCreditsActivity.class);
        assertEquals(credits.getString(R.string.CREDITS), credits.getActionBar().getTitle().toString());
        ListView list = (ListView) credits.findViewById(R.id.credits_list);
        String[] pairs = credits.getResources().getStringArray(R.array.credits_list);
        // The credits array alternates title and body, so the row count is half its length; for
        // example, 6 entries make 3 rows.
        assertEquals(pairs.length / 2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Android-Iconify", text(first, R.id.credits_row_title));
        // pairs[1] is the body of the first pair, whose title is pairs[0].
        assertEquals(pairs[1], text(first, R.id.credits_row_body));
    }
}
