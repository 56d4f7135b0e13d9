/*
 * Tests the My Device tab using saved files put straight into the app's database before the app
 * starts. Each test first deletes every saved file, because the database outlives a single test.
 * It then either starts the app offline or signs in as alice. Rows are compared as "name: size"
 * texts read through UploadScreen. After each test, FolderScreen.leave lets requests end before
 * the next test runs.
 */
package it.minnow.foldr.screens.files;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.screens.preview.PreviewWebFragment;
import it.minnow.foldr.screens.uploads.UploadScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My Device tab: J40 browse, sort and open saved files offline; J41 remove one; J37 upload some to Foldr. */
@RunWith(RobolectricTestRunner.class)
public class ListFavouritesFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The application context used for FoldrItemDao and Configuration, which is available before
     * any app is launched.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private FolderScreen screen;
    private UploadScreen rows;

    /** The app keeps its database open for the process, so saved files of earlier tests go first. */
    @Before
    public void forgetEarlierSavedFiles() {
        FoldrItemDao.deleteAll(context);
    }

    @After
    public void leave() {
        screen.leave();
    }

    /** A file saved on My Device earlier, from Documents on the server. */
    private File saved(String name, String text, long modified) throws Exception {
        // The text is first written into the cache folder and then handed to saveFile as the
        // source of the saved copy. The returned File is what the removal test later expects to be
        // gone.
        File download = new File(context.getCacheDir(), name);
        FolderScreen.write(download, text);
        // The times differ so that name order and date order disagree. By name apple.txt comes
        // first; by date the test expects zebra.txt, whose time is the earlier, to come first.
        download.setLastModified(modified);
        // The server path is under /1/, and "1" is passed as well, matching the Documents share
        // named in the method's doc.
        return FoldrItemDao.saveFile(context, new File("/1/" + name), download, "1", "text/plain");
    }

    /** Starts the app without a server, as on a device that is offline. */
    private void startOffline() throws Exception {
        // Clears the in-memory state of earlier tests before a new app is launched in the same
        // process.
        FolderScreen.forgetEarlierTests();
        app = AppDriver.launch();
        // The launch dialog is answered with its positive button, and the test goes on to the tabs
        // without signing in.
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        screen = new FolderScreen(app);
        rows = new UploadScreen(app);
    }

    private void showMyDevice() {
        // Tab index 2 is My Device. Waiting for a resumed ListFavouritesFragment makes sure its
        // list is drawn before it is read.
        app.activity.getActionBar().getTabAt(2).select();
        app.waitUntil("My Device", () -> app.currentFragment() instanceof ListFavouritesFragment && app.currentFragment().isResumed());
    }

    @Test
    public void savedFilesAreListedSortedAndOpenedOffline() throws Exception {
        saved("zebra.txt", "stripes", 1_600_000_000_000L);
        saved("apple.txt", "fruit", 1_700_000_000_000L);
        startOffline();
        showMyDevice();
        assertEquals("My Device", app.activity.getTitle().toString());
        // The sizes are the byte counts of the written texts: "fruit" is 5 bytes and "stripes" is
        // 7. Before any choice is made, the rows are in name order.
        assertEquals(Arrays.asList("apple.txt: 5 B", "zebra.txt: 7 B"), rows.rows());

        // On this tab the drop-down offers only the two sort orders. The chosen order is also
        // stored in Configuration, not only shown on screen.
        screen.tapActionBar(R.id.menu_drop_down_item);
        assertEquals(Arrays.asList("Sort by Name", "Sort by Date"), screen.menuTexts());
        screen.tapMenu("Sort by Date");
        assertEquals(Arrays.asList("zebra.txt: 7 B", "apple.txt: 5 B"), rows.rows());
        assertEquals("By Date", Configuration.getMyDeviceSortBy(context));

        screen.tap("apple.txt");
        app.waitUntil("the preview", () -> app.currentFragment() instanceof PreviewWebFragment && app.currentFragment().isResumed());
        assertEquals("apple.txt", app.activity.getTitle().toString());
        WebView page = (WebView) app.currentFragment().getView().findViewById(R.id.preview_web_webview);
        // The preview loads a content URI. Reading it back through the content resolver shows that
        // the saved copy supplies the text, since no server is running here.
        Uri shown = Uri.parse(shadowOf(page).getLastLoadedUrl());
        try (InputStream in = context.getContentResolver().openInputStream(shown)) {
            assertEquals("fruit", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aRemovedFileLeavesTheListAndTheDevice() throws Exception {
        File notes = saved("notes.txt", "Some notes", 1_700_000_000_000L);
        startOffline();
        showMyDevice();
        assertEquals(Arrays.asList("notes.txt: 10 B"), rows.rows());

        // On My Device the row's menu icon leads straight to a delete confirmation.
        screen.row("notes.txt").findViewById(R.id.foldr_item_row_icon_menu).performClick();
        assertEquals("Delete \"notes.txt\"?", app.dialogMessage().toString());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the delete, four things hold: the list is empty, the empty section is shown, the
        // database has no rows and the saved file is gone.
        assertEquals(Arrays.asList(), rows.rows());
        assertTrue(app.activity.findViewById(R.id.list_view_favourites_empty_section).isShown());
        assertEquals(0, FoldrItemDao.getAll(context).size());
        assertFalse(notes.exists());
    }

    @Test
    public void filesTickedOnMyDeviceAreUploadedToTheFolderShownLast() throws Exception {
        saved("report.txt", "the report", 1_700_000_000_000L);
        saved("draft.txt", "a draft", 1_700_000_000_000L);
        // Signs in with UploadScreen's helper so that a Documents folder can be the folder shown
        // last before the My Device tab.
        app = UploadScreen.signInAsAlice(server.address());
        screen = new FolderScreen(app);
        rows = new UploadScreen(app);
        screen.openShare("Documents");

        screen.tapActionBar(R.id.menu_drop_down_item);
        // Reached from inside Documents, so Documents is where the ticked files go.
        screen.tapMenu("Upload from My Device");
        app.waitUntil("My Device", () -> app.currentFragment() instanceof ListFavouritesFragment && app.currentFragment().isResumed());
        // Uploading with nothing ticked only shows a toast and stays on My Device.
        screen.tapActionBar(R.id.action_upload_favourites);
        assertEquals("Select one or more files.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.currentFragment() instanceof ListFavouritesFragment);

        // In this mode a tap ticks the row instead of opening the file.
        screen.tap("report.txt");
        screen.tapActionBar(R.id.action_upload_favourites);
        app.waitUntil("Documents", () -> app.currentFragment() instanceof ListFilesFragment);
        // Documents then lists the server's notes.txt and the uploaded report.txt. draft.txt,
        // which was not ticked, is not uploaded, and both saved files stay in the database.
        rows.await(rows::rows, seen -> seen.equals(Arrays.asList("notes.txt: 10 B", "report.txt: 10 B")));
        assertEquals("the report", FolderScreen.read(new File(server.root(), "Documents/report.txt")));
        assertEquals(2, FoldrItemDao.getAll(context).size());
    }
}
