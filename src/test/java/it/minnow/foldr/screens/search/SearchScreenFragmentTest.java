/*
 * Robolectric tests drive the Search tab against a ServerRule-backed server. Each test puts files
 * under a share folder in the server's root and types a query. It then runs the main looper's
 * clock past the typing delay, waits for the busy indicator to hide, and reads the result rows
 * through the list's adapter. The @Before method signs in as alice and selects tab 1. It keeps the
 * SearchScreenFragment, which watcher() later reads by reflection and one test compares after back
 * navigation. @After restores System.out and leaves the folder screen, so every helper relies on
 * the fields that set-up fills.
 */
package it.minnow.foldr.screens.search;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrSearchDateOption;
import it.minnow.foldr.models.FoldrSearchParams;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.files.ListFilesFragment;
import it.minnow.foldr.screens.preview.PreviewWebFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import it.minnow.foldr.utils.FoldrFileObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab: searching the server's files, opening a result and its containing folder. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenFragmentTest {
    /**
     * The server whose root folder put writes into; signInAsAlice is given it to build the
     * signed-in session.
     */
    @Rule public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;
    private SearchScreenFragment searchScreen;
    /**
     * Saved before any test can redirect System.out, so recordServerLog can still echo to the real
     * console and leave() can put it back.
     */
    private final PrintStream console = System.out;

    @Before
    public void openSearchTab() throws Exception {
        FolderScreen.forgetEarlierTests();
        app = AppDriver.signInAsAlice(server);
        screen = new FolderScreen(app);
        // Tab index 1 is the Search tab; idle() lets the tab change finish before the current
        // fragment is read and cast.
        app.activity.getActionBar().getTabAt(1).select();
        app.idle();
        // Kept so watcher() can read this fragment's private fileObserver, and so the edit test
        // can check that back navigation returns to this same instance.
        searchScreen = (SearchScreenFragment) app.currentFragment();
    }

    @After
    public void leave() {
        // Undoes recordServerLog's redirection; without it, later tests in the same JVM would keep
        // writing into this test's buffer.
        System.setOut(console);
        screen.leave();
    }

    @Test
    public void findsFilesByPartOfTheirNamePageByPageSortedAndInTheChosenLocation() throws Exception {
        // Zero-padded names (report-01 … report-21) make name order match number order; with
        // airport.png that gives 22 files containing "port".
        for (int i = 1; i <= 21; i++) put("Documents", String.format("report-%02d.txt", i), "report " + i);
        put("Pictures", "airport.png", "not really a picture");
        // The profile allows searching the whole of Foldr, so that is where searching starts.
        assertTrue(shown(R.id.search_screen_available));
        assertEquals("Search: Foldr", text(R.id.search_screen_search_location_button));

        // Upper-case PORT still finds report-01.txt, so the test expects matching to ignore case.
        search("PORT");
        List<String> rows = rows();
        // 21 rows are 20 file rows (0 to 19) plus the Next row at index 20, so a page holds 20
        // results.
        assertEquals(21, rows.size());
        assertEquals("report-01.txt", rows.get(0));
        assertEquals("Next", rows.get(20));

        // The second page brings the rest: 22 rows, all files, with airport.png last and no Next
        // row, since all 22 matches are now listed.
        tapMore();
        assertEquals(22, rows().size());
        assertEquals("airport.png", rows().get(21));

        // Sorting by name starts again from the first page: airport.png now sorts before every
        // report-*, and row 20 is again Next.
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Sort by Name");
        waitForResults();
        assertEquals("airport.png", rows().get(0));
        assertEquals("Next", rows().get(20));

        // The location menu lists the whole of Foldr, then the two shares that hold the files put
        // above.
        app.click(R.id.search_screen_search_location_button);
        assertEquals(Arrays.asList("Foldr", "Documents", "Pictures"), screen.menuTexts());
        screen.tapMenu("Pictures");
        waitForResults();
        assertEquals("Search: Pictures", text(R.id.search_screen_search_location_button));
        // Only the Pictures match is left; with one result there is no Next row.
        assertEquals(Arrays.asList("airport.png"), rows());

        // The location stays chosen after a look at the search tips.
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Search Tips");
        app.activity.onBackPressed();
        app.idle();
        assertEquals("Search: Pictures", text(R.id.search_screen_search_location_button));
        // The report files live in Documents, so an empty list shows that the Pictures location
        // applies to the new query too.
        search("report");
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void aSearchByDateAloneHasNoTextPart() {
        FoldrSearchParams params = new FoldrSearchParams();
        params.setDateOption(FoldrSearchDateOption.SINCE);
        // GregorianCalendar months count from 0, so month 2 is March, giving 2024-03-01.
        params.setSearchDate(new GregorianCalendar(2024, 2, 1).getTime());
        // SINCE becomes a range from the date up to NOW, with no text before it since no text was
        // set.
        assertEquals("modified:[2024-03-01 TO NOW]", params.getQuery());
    }

    @Test
    public void aQueryShorterThanThreeCharactersSendsNothingAndShowsTheTips() throws Exception {
        put("Documents", "report.txt", "a report");
        // Recording starts before typing, so any search request the short query caused would
        // appear in the log.
        ByteArrayOutputStream serverLog = recordServerLog();

        // Two characters: the test expects no /files/search request, no rows, the tips section
        // shown and the no-results message hidden.
        search("re");
        assertFalse(serverLog.toString().contains("/files/search"));
        assertTrue(rows().isEmpty());
        assertTrue(shown(R.id.search_screen_search_tips_section));
        assertFalse(shown(R.id.search_screen_no_results));

        app.click(R.id.search_screen_search_tips_button);
        assertTrue(app.currentFragment() instanceof SearchTipsScreenFragment);
        WebView tips = (WebView) app.activity.findViewById(R.id.search_tips_screen_instructions);
        // Robolectric's WebView shadow keeps the data given to loadDataWithBaseURL, so the check
        // reads the loaded HTML rather than a rendered page.
        assertTrue(shadowOf(tips).getLastLoadDataWithBaseURL().data.contains("Search Tips"));
    }

    @Test
    public void aResultOpensInItsPreviewOrAnotherAppAndAnEditGoesBackToTheServer() throws Exception {
        // notes is the server-side file; the upload is checked later by reading it back.
        File notes = put("Pictures", "holiday-notes.txt", "Sunny");
        put("Pictures", "holiday.bin", "0123");
        search("holiday");

        // The .bin result is handed to another app: the started intent wraps an inner intent in
        // EXTRA_INTENT whose EXTRA_STREAM is a content URI from the app's file provider authority.
        tapRow("holiday.bin");
        // The start happens asynchronously, so the test polls for it before taking the intent.
        app.waitUntil("another app", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent offered = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri stream = offered.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.minnow.foldr.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/holiday.bin"));

        // The .txt result opens in the in-app web preview instead of another app.
        tapRow("holiday-notes.txt");
        app.waitUntil("the preview", () -> app.currentFragment() instanceof PreviewWebFragment);
        WebView preview = (WebView) app.activity.findViewById(R.id.preview_web_webview);
        // The preview shows the downloaded copy through the app's FileProvider ("cache" is the cache folder).
        String shownPath = android.net.Uri.parse(shadowOf(preview).getLastLoadedUrl()).getPath();
        // Dropping the leading "/cache/" and resolving under getCacheDir maps the URI back to the
        // local copy, e.g. /cache/x/holiday-notes.txt becomes <cacheDir>/x/holiday-notes.txt.
        File copy = new File(app.activity.getCacheDir(), shownPath.substring("/cache/".length()));
        assertEquals("Sunny", read(copy));

        // Read after the preview opened, so this is the watcher on the holiday-notes.txt copy.
        FoldrFileObserver watcher = watcher();
        saveInAnotherApp(watcher, copy, "Rainy");
        // Writing Rainy and reporting CLOSE_WRITE makes the app upload the copy; the test polls
        // until the server file holds the new text.
        app.waitUntil("the upload", () -> read(notes).equals("Rainy"));

        // Once the user has moved on to another search, a later save is not sent.
        app.activity.onBackPressed();
        app.idle();
        // Back returns to the very fragment captured in set-up, not a new one.
        assertSame(searchScreen, app.currentFragment());
        search("sunny");
        // The same watcher object is told about Stormy only if it is still watching after the new
        // search.
        saveInAnotherApp(watcher, copy, "Stormy");
        // Waiting for no upload to be running means any upload the save caused has finished before
        // the server file is read.
        app.waitUntil("the uploads to end", () -> !UploadsManager.isUploading());
        assertEquals("Rainy", read(notes));
    }

    @Test
    public void anEditGoesBackToItsFolderWhenTheFolderNameHoldsTheFileName() throws Exception {
        // The folder name "minutes 2024" contains the file name "minutes", so the upload must go
        // to the file inside that folder.
        File minutes = put("Documents", "minutes 2024/minutes", "draft");
        search("minutes");
        tapRow("minutes");
        app.waitUntil("another app", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        FoldrFileObserver watcher = watcher();
        // The watcher's own path is used as the location of the copy the other app opened.
        saveInAnotherApp(watcher, new File(watcher.getPath()), "final");
        app.waitUntil("the upload", () -> read(minutes).equals("final"));
    }

    @Test
    public void aResultsContainingFolderOpensOnTheFoldrTabWithTheFileHighlighted() throws Exception {
        // agenda.txt is a neighbour in the same folder, so the folder view has a row that must
        // stay unhighlighted.
        put("Documents", "plans/budget-2024.txt", "numbers");
        put("Documents", "plans/agenda.txt", "items");
        search("budget");

        tapRowMenu("budget-2024.txt");
        screen.tapMenu("Open Containing Folder");
        app.waitUntil("the folder", () -> app.currentFragment() instanceof ListFilesFragment);
        // Navigation index 0 is the Foldr tab; the title is the containing folder's name, plans.
        assertEquals(0, app.activity.getActionBar().getSelectedNavigationIndex());
        assertEquals("plans", app.activity.getTitle().toString());
        assertEquals(Arrays.asList("agenda.txt", "budget-2024.txt"), screen.names());
        int highlight = app.activity.getResources().getColor(R.color.button_light_blue);
        List<String> highlighted = new ArrayList<>();
        for (String name : screen.names()) {
            // A row counts as highlighted when its ColorDrawable background equals
            // button_light_blue; the cast assumes every row background is a ColorDrawable.
            if (((ColorDrawable) screen.row(name).getBackground()).getColor() == highlight) highlighted.add(name);
        }
        // Exactly one row, budget-2024.txt, may carry the highlight colour.
        assertEquals(Arrays.asList("budget-2024.txt"), highlighted);
    }

    // ---- helpers ----

    private File put(String share, String path, String text) throws Exception {
        // The file lands at <root>/<share>/<path>; path may hold subfolders, as in
        // plans/budget-2024.txt.
        File file = new File(new File(server.root(), share), path);
        FolderScreen.write(file, text);
        return file;
    }

    private static String read(File file) throws Exception {
        return FolderScreen.read(file);
    }

    private boolean shown(int id) {
        // isShown also needs every ancestor to be visible, so a view inside a hidden section
        // counts as not shown.
        return app.activity.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    /** Lets the main looper's clock run on, for the search's typing delay and the menus' animations. */
    private void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void search(String text) {
        // Typing alone does not run the search until the typing delay has passed, which
        // waitForResults provides.
        app.type(R.id.search_screen_search_input, text);
        waitForResults();
    }

    private void waitForResults() {
        // Advances the clock one second to get past the typing delay, then polls until the busy
        // indicator is hidden.
        later(Duration.ofSeconds(1));
        app.waitUntil("the results", () -> !shown(R.id.search_screen_busy_indicator));
    }

    /** The rows of the results list as the user reads them: file names, and the more row's button. */
    private List<String> rows() {
        ListView list = (ListView) app.activity.findViewById(R.id.search_screen_results_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with getView(i, null, list), so the text comes from the
            // adapter and not from views currently on screen.
            View row = adapter.getView(i, null, list);
            // A FrameLayout row is read as the more row, giving its button label such as Next; any
            // other row gives its file name.
            rows.add(row instanceof FrameLayout ? ((Button) row.findViewById(R.id.more_button)).getText().toString()
                    : ((TextView) row.findViewById(R.id.search_results_file_name)).getText().toString());
        }
        return rows;
    }

    private int position(String name) {
        int position = rows().indexOf(name);
        // Fails with the missing name instead of letting callers tap position -1.
        assertTrue(name + " is listed", position >= 0);
        return position;
    }

    private void tapMore() {
        ListView list = (ListView) app.activity.findViewById(R.id.search_screen_results_list);
        // The more row is the adapter's last entry; it is built like any row and its button
        // clicked directly.
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.findViewById(R.id.more_button).performClick();
        waitForResults();
    }

    private void tapRow(String name) {
        ListView list = (ListView) app.activity.findViewById(R.id.search_screen_results_list);
        int position = position(name);
        // performItemClick runs the list's item listener with a freshly built row, its position
        // and a row id of 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        app.idle();
    }

    private void tapRowMenu(String name) {
        ListView list = (ListView) app.activity.findViewById(R.id.search_screen_results_list);
        // Clicks the row's menu icon, which opens the menu that screen.tapMenu then picks from.
        list.getAdapter().getView(position(name), null, list).findViewById(R.id.search_results_icon_menu).performClick();
    }

    /**
     * Another app writes the copy and closes it; the system tells the file's watchers, if they
     * still watch. (Robolectric's FileObserver reports only create, delete and modify, so the test
     * plays the system's part for CLOSE_WRITE.)
     */
    private static void saveInAnotherApp(FoldrFileObserver watcher, File copy, String text) throws Exception {
        // The write lands first, so when onEvent runs the file already holds the new text.
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A watcher that has stopped watching gets no event, as the system would not call it
        // either.
        if (watcher.isWatching) watcher.onEvent(FileObserver.CLOSE_WRITE, copy.getName());
    }

    /** The watcher the Search screen keeps on the file it opened last. */
    private FoldrFileObserver watcher() throws Exception {
        // Reads the private field "fileObserver" by reflection, so renaming that field breaks this
        // helper at run time, not at compile time.
        Field field = SearchScreenFragment.class.getDeclaredField("fileObserver");
        field.setAccessible(true);
        return (FoldrFileObserver) field.get(searchScreen);
    }

    /** Keeps what the server prints about each request it answers, from now to the end of the test. */
    private ByteArrayOutputStream recordServerLog() {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Each byte goes to the saved console and to the buffer; the lock on log guards the
            // buffer while the server may print from its own threads as the test reads it.
            @Override public void write(int b) { console.write(b); synchronized (log) { log.write(b); } }
        }, true));
        return log;
    }
}
