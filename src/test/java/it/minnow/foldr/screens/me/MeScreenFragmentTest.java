/*
 * Runs two checks on the Me tab. The first covers what the signed-in screen shows and where its
 * drop-down entries lead. The second checks that a FoldrUserProfile survives being written to and
 * read back from a Parcel. The menu helper fires the action bar's drop-down through the shadow
 * options menu, picks an entry by its string with the base class's choose, and returns the next
 * activity the app started, so each call consumes one started intent. The profile test builds its
 * JSON by hand and needs no server.
 */
package it.minnow.foldr.screens.me;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.screens.settings.SettingsScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab signed in as alice: profile, services and the menu (J45). */
@RunWith(RobolectricTestRunner.class)
public class MeScreenFragmentTest extends MeTabTest {

    /** Opens the Me tab's drop-down menu and picks the entry with this text. */
    private Intent menu(int textId) {
        // performIdentifierAction fires the drop-down item as if it were tapped; the menu it shows
        // is tagged UploadsMenu, which is the tag choose looks up.
        shadowOf(app.activity).getOptionsMenu().performIdentifierAction(R.id.menu_drop_down_item, 0);
        choose("UploadsMenu", app.activity.getString(textId));
        // getNextStartedActivity removes the intent from the queue, so the next menu call sees
        // only what its own pick started.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void theMeTabShowsTheProfileAndItsMenu() throws Exception {
        openMeTab();
        assertEquals("alice - " + server.address(), text(R.id.me_screen_username));
        assertEquals("alice@example.org", text(R.id.me_screen_email));
        assertEquals("+441234567890", text(R.id.me_screen_phone));
        assertTrue(shown(R.id.me_screen_services_list_none));
        // The list sized for no rows: no height, not a parent's or a content's.
        assertEquals(0, app.activity.findViewById(R.id.me_screen_services_list).getLayoutParams().height);
        assertFalse(shown(R.id.me_screen_signed_out_section));

        // Settings is opened by explicit component, the website as a VIEW of the server's https
        // address, and Help by a fixed URI from Configuration.
        assertEquals(SettingsScreen.class.getName(), menu(R.string.SETTINGS).getComponent().getClassName());
        Intent website = menu(R.string.FOLDR_WEBSITE);
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://" + server.address(), website.getDataString());
        assertEquals(Configuration.FOLDER_HELP_URI, menu(R.string.HELP).getData());

        // Back from Settings the profile is fetched again; the user leaves for My Devices before it comes.
        FoldrUserProfile before = FastClient.getUserProfile();
        // Pausing and resuming stands in for coming back from Settings.
        app.controller.pause().resume();
        app.click(R.id.me_screen_my_devices);
        // The profile is compared by reference, so only a newly fetched object ends the wait.
        app.waitUntil("the profile", () -> FastClient.getUserProfile() != before);
        // Idling after the late profile lets any follow-up work run; the fragment must still be My
        // Devices, so the late response did not pull the user back.
        app.idle();
        assertTrue(app.currentFragment() instanceof ListMyDevicesFragment);
    }

    @Test
    public void aProfileComesBackWholeFromAParcel() throws Exception {
        // Fills every section the profile reads: phone and email under me.*.user, one service, the
        // search flag and the single sign-on flags.
        JSONObject config = new JSONObject()
                .put("me", new JSONObject().put("phone", new JSONObject().put("user", "+441234567890")).put("email", new JSONObject().put("user", "alice@example.org")))
                .put("services", new JSONObject().put("dropbox", new JSONObject().put("id", "d1").put("title", "Dropbox").put("icon", "dropbox")))
                .put("search", new JSONObject().put("enabled", true))
                .put("sso", new JSONObject().put("sp", new JSONObject().put("enabled", true).put("use_credentials", true)));
        Parcel parcel = Parcel.obtain();
        new FoldrUserProfile("srv", new JSONObject().put("username", "alice").put("displayname", "Alice").put("config", config)).writeToParcel(parcel, 0);
        // Reading has to start at position 0, where writeToParcel began; without the reset, the
        // read would start after the written data.
        parcel.setDataPosition(0);
        FoldrUserProfile profile = FoldrUserProfile.CREATOR.createFromParcel(parcel);
        // The profile has already been read out, so the parcel can go back to the pool.
        parcel.recycle();

        assertEquals("Dropbox", profile.getServices().get(0).getTitle());
        assertEquals("+441234567890", profile.getPhone());
        assertEquals("alice@example.org", profile.getEmail());
        assertTrue(profile.isSearchEnabled());
        assertTrue(profile.isUseCredentials());
    }
}
