/*
 * Signs in as alice against a server whose Documents share has a Reports folder with two files, an
 * empty Archive folder and notes.txt, and whose Pictures share holds a pointer to Documents. The
 * tests then drive the folder lists, pop-up menus, action bar and the move dialog's folder
 * chooser, checking each result in the server's folder on disk. Several tests make taps while
 * holding the lock on server.server, so that later taps land while an earlier load is still
 * pending. WrittenFiles takes over FileObserver watching so the test can report a closed write,
 * and ChooseFolder wraps the chooser dialog.
 */
package it.minnow.foldr.screens.files;

import android.content.DialogInterface;
import android.view.View;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.models.ListFileItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.FoldrFileObserver;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 and the file actions of the Foldr tab's folders (J28-J34), against the server's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListFilesFragmentTest.WrittenFiles.class)
public class ListFilesFragmentTest {
    /**
     * The server whose root folder holds the shares' files; tests write under it to set up and
     * read under it to check.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;
    /**
     * The Documents share's folder on the server's disk, where the file actions are checked.
     */
    private File documents;

    @Before
    public void signIn() throws Exception {
        documents = new File(server.root(), "Documents");
        // notes.txt is not written here, yet the tests expect it in Documents holding "Some
        // notes", next to the Archive and Reports folders.
        FolderScreen.write(new File(documents, "Reports/q1.txt"), "first quarter");
        FolderScreen.write(new File(documents, "Reports/q2.txt"), "second quarter");
        // An empty folder needs mkdirs, since no file is written into it.
        new File(documents, "Archive").mkdirs();
        // Pictures gets a single row, Documents, which points to that share.
        server.server.addPointer("Pictures", "Documents");
        FolderScreen.forgetEarlierTests();
        app = AppDriver.signInAsAlice(server);
        screen = new FolderScreen(app);
    }

    @After
    public void leave() {
        screen.leave();
    }

    @Test
    public void foldersOpenInOrderAndTheHistoryLeadsBackToAFreshList() throws Exception {
        screen.openShare("Documents");
        assertEquals(Arrays.asList("Archive", "Reports", "notes.txt"), screen.names());

        screen.tap("Reports");
        screen.waitForFolder("Reports");
        assertEquals(Arrays.asList("q1.txt", "q2.txt"), screen.names());

        // Written after Documents was listed, so agenda.txt shows up only if going back through
        // the history fetches the folder again.
        FolderScreen.write(new File(documents, "agenda.txt"), "added meanwhile");
        screen.longPressHome();
        // The history menu lists the levels above Reports, starting with the root.
        assertEquals(Arrays.asList("My Files", "Documents"), screen.menuTexts());
        screen.tapMenu("Documents");
        screen.waitForFolder("Documents");
        // Waited for because the fresh listing comes from the server after the folder is already
        // shown.
        app.waitUntil("the refreshed list", () -> screen.names().contains("agenda.txt"));
        assertEquals(Arrays.asList("Archive", "Reports", "agenda.txt", "notes.txt"), screen.names());
    }

    @Test
    public void aPointerFolderOpensTheShareItPointsTo() throws Exception {
        screen.openShare("Pictures");
        assertEquals(Arrays.asList("Documents"), screen.names());
        screen.tap("Documents");
        screen.waitForFolder("Documents");
        assertEquals(Arrays.asList("Archive", "Reports", "notes.txt"), screen.names());
    }

    @Test
    public void aTapWhileAFolderLoadsOnlyCancelsIt() throws Exception {
        screen.openShare("Documents");
        // With the lock held, the Reports load is still pending when Archive is tapped. The test
        // expects that tap to cancel the load rather than open Archive.
        synchronized (server.server) {
            screen.tap("Reports");
            screen.tap("Archive");
        }
        // After a second and an idle, the title is still Documents and the Reports row's waiting
        // spinner is hidden.
        Thread.sleep(1000);
        app.idle();
        assertEquals("Documents", app.activity.getTitle().toString());
        assertEquals(View.GONE, screen.row("Reports").findViewById(R.id.foldr_item_row_progress_waiting).getVisibility());
    }

    @Test
    public void renameTakesTheNewNameToTheServerAndAnEmptyNameIsRefused() throws Exception {
        screen.openShare("Documents");
        // A long-press on a file opens its pop-up menu with three actions.
        screen.longPress("notes.txt");
        assertEquals(Arrays.asList("Save to My Device", "Rename", "Delete"), screen.menuTexts());
        screen.tapMenu("Rename");
        EditText field = FolderScreen.dialogField();
        assertEquals("notes.txt", field.getText().toString());
        // The rename field starts with the whole name but selects only the part before the
        // extension.
        assertEquals("notes", field.getText().subSequence(field.getSelectionStart(), field.getSelectionEnd()).toString());

        // Text made only of spaces counts as empty: the rename is refused with a message and the
        // file stays as it is.
        field.setText("   ");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a name.", app.dialogMessage().toString());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(documents, "notes.txt").exists());

        screen.longPress("notes.txt");
        screen.tapMenu("Rename");
        // A second attempt through the menu, this time with a real name.
        FolderScreen.dialogField().setText("minutes.txt");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil("the renamed file", () -> screen.names().contains("minutes.txt"));
        assertEquals(Arrays.asList("Archive", "Reports", "minutes.txt"), screen.names());
        // The content moves with the name, and the old name is gone from the server's folder.
        assertEquals("Some notes", FolderScreen.read(new File(documents, "minutes.txt")));
        assertFalse(new File(documents, "notes.txt").exists());
    }

    @Test
    public void deleteRemovesOneFileFromItsMenuAndSeveralSelectedOnes() throws Exception {
        screen.openShare("Documents");
        screen.longPress("notes.txt");
        screen.tapMenu("Delete");
        // A single delete asks for confirmation using the quoted file name.
        assertEquals("Delete \"notes.txt\"?", app.dialogMessage().toString());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitUntil("the row to go", () -> !screen.names().contains("notes.txt"));
        assertFalse(new File(documents, "notes.txt").exists());

        screen.tapActionBar(R.id.menu_drop_down_item);
        // Select switches the list to a mode where taps tick rows. That mode's delete button asks
        // for confirmation using a count.
        screen.tapMenu("Select");
        screen.tap("Archive");
        screen.tap("Reports");
        screen.tapActionBar(R.id.menu_select_files_delete);
        assertEquals("Delete these 2 items?", app.dialogMessage().toString());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the empty Archive and Reports (holding q1.txt and q2.txt) deleted too, Documents is
        // empty on the server and the empty view is shown.
        app.waitUntil("an empty folder", () -> screen.names().isEmpty());
        assertTrue(app.currentFragment().getView().findViewById(R.id.list_view_files_empty).isShown());
        assertEquals(0, documents.list().length);
    }

    @Test
    public void moveTakesSelectedFilesIntoTheChosenFolder() throws Exception {
        screen.openShare("Documents");
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Select");
        screen.tap("Archive");
        screen.tap("notes.txt");
        screen.tapActionBar(R.id.menu_select_files_move);

        // The chooser lists the whole share, files included, and opening a folder in it shows that
        // folder's contents.
        ChooseFolder chooser = new ChooseFolder();
        assertEquals(Arrays.asList("Archive", "Reports", "notes.txt"), chooser.names());
        chooser.open("Reports");
        assertEquals(Arrays.asList("q1.txt", "q2.txt"), chooser.names());
        chooser.moveHere();
        // A folder and a file are moved in one step, leaving only Reports in Documents; Archive
        // keeps being a folder inside Reports.
        screen.waitForNames("Reports");
        assertEquals("Some notes", FolderScreen.read(new File(documents, "Reports/notes.txt")));
        assertTrue(new File(documents, "Reports/Archive").isDirectory());
        assertFalse(new File(documents, "Archive").exists());
    }

    @Test
    public void moveRefusesAFolderThatHasAFileOfTheSameName() throws Exception {
        // A second q1.txt, placed in Documents, clashes with Reports/q1.txt.
        FolderScreen.write(new File(documents, "q1.txt"), "a draft");
        screen.openShare("Documents");
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Select");
        screen.tap("q1.txt");
        screen.tapActionBar(R.id.menu_select_files_move);

        ChooseFolder chooser = new ChooseFolder();
        chooser.open("Reports");
        chooser.moveHere();
        // The move is refused with a message, and neither file changes.
        assertEquals("An item named \"q1.txt\" already exists.", app.dialogMessage().toString());
        assertEquals("a draft", FolderScreen.read(new File(documents, "q1.txt")));
        assertEquals("first quarter", FolderScreen.read(new File(documents, "Reports/q1.txt")));
    }

    @Test
    public void newFolderIsMadeFromTheMainMenuAndFromTheFolderChooser() throws Exception {
        screen.openShare("Documents");
        // A folder made from the main menu appears both in the list and on the server.
        newFolderFromTheMainMenu("Plans");
        app.waitUntil("the new folder", () -> screen.names().contains("Plans"));
        assertTrue(new File(documents, "Plans").isDirectory());

        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Select");
        screen.tap("notes.txt");
        screen.tapActionBar(R.id.menu_select_files_move);
        ChooseFolder chooser = new ChooseFolder();
        chooser.open("Plans");
        // A folder made inside the chooser appears in the chooser's own list and under Plans on
        // the server.
        chooser.newFolder("2025");
        app.waitUntil("the new folder in the chooser", () -> chooser.names().contains("2025"));
        assertTrue(new File(documents, "Plans/2025").isDirectory());
    }

    @Test
    public void theFolderChooserKeepsToTheFolderItShowsWhenALoadIsCancelledOrFailsOrBackIsTappedTwice() throws Exception {
        // An extra folder inside Reports, so the chooser's Reports listing reads Old, q1.txt,
        // q2.txt.
        new File(documents, "Reports/Old").mkdirs();
        ChooseFolder chooser = moveFromDocuments("notes.txt");
        chooser.open("Reports");
        ListView list = (ListView) chooser.dialog.findViewById(R.id.move_file_list);
        View back = chooser.dialog.findViewById(R.id.move_file_screen_titlebar_back);
        // The titlebar's back, tapped twice while the share's root loads.
        synchronized (server.server) {
            // Two back taps while the server cannot answer. Once the lock is released, the chooser
            // is expected to end on the share's root, Documents.
            back.performClick();
            back.performClick();
        }
        chooser.waitForFolder("Documents");
        chooser.open("Reports");

        // Back, then a tap on a row of the listing still shown, which cancels going back.
        synchronized (server.server) {
            chooser.dialog.onBackPressed();
            screen.tap(list, "Old");
        }
        // The tap only cancelled going back and did not open Old, so the chooser still shows
        // Reports and its listing.
        assertEquals(Arrays.asList("Old", "q1.txt", "q2.txt"), chooser.names());
        assertEquals("Reports", ((TextView) chooser.dialog.findViewById(R.id.move_file_screen_titlebar_folder)).getText().toString());

        // A folder gone before it could be listed leaves the chooser on the folder it shows.
        new File(documents, "Reports/Old").delete();
        // The row for Old is still in the list, so this tap asks the server for a folder it no
        // longer has, and an error dialog follows.
        screen.tap(list, "Old");
        app.waitUntil("the error", () -> app.dialogMessage() != null);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Moving here after the error puts notes.txt into Reports, showing that the chooser kept
        // Reports as its target.
        chooser.moveHere();
        screen.waitForNames("Archive", "Reports");
        assertEquals("Some notes", FolderScreen.read(new File(documents, "Reports/notes.txt")));
    }

    @Test
    public void aFolderChooserClosedWhileAFolderLoadsLeavesTheFilesWhereTheyAre() throws Exception {
        ChooseFolder chooser = moveFromDocuments("notes.txt");
        // The chooser starts loading Reports and is cancelled before any reply. Once the lock is
        // released, that late reply must neither move the file nor change the list.
        synchronized (server.server) {
            screen.tap(chooser.list(), "Reports");
            chooser.dialog.findViewById(R.id.move_file_screen_titlebar_cancel).performClick();
            app.idle();
        }
        Thread.sleep(1000);
        app.idle();
        assertEquals(Arrays.asList("Archive", "Reports", "notes.txt"), screen.names());
    }

    /** Opens the Documents share, selects this file and asks to move it. */
    private ChooseFolder moveFromDocuments(String name) {
        screen.openShare("Documents");
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Select");
        screen.tap(name);
        screen.tapActionBar(R.id.menu_select_files_move);
        return new ChooseFolder();
    }

    @Test
    public void aRowDrawnAgainDuringADownloadOpensTheMenuOfTheFileItShows() throws Exception {
        // Folders sort first, so the rows are Archive, Reports, agenda.txt and notes.txt, at
        // positions 0 to 3.
        FolderScreen.write(new File(documents, "agenda.txt"), "items");
        screen.openShare("Documents");
        ListView list = screen.list();
        // The row view drawn for position 0, Archive, is kept to be reused below, as a list reuses
        // a row scrolled out of view.
        View row = list.getAdapter().getView(0, null, list);
        synchronized (server.server) {
            // Starts the download of agenda.txt, which stays pending while the lock is held.
            screen.tap("agenda.txt");
            // The list scrolls: the row drawn for Archive now shows notes.txt.
            list.getAdapter().getView(3, row, list);
            // The reused row now shows notes.txt, so its menu icon must act on that file and show
            // the file menu.
            row.findViewById(R.id.foldr_item_row_icon_menu).performClick();
            assertEquals(Arrays.asList("Save to My Device", "Rename", "Delete"), screen.menuTexts());
        }
    }

    /** Names a new folder in the one shown, from the main menu. */
    private void newFolderFromTheMainMenu(String name) {
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("New Folder");
        FolderScreen.dialogField().setText(name);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aNewFolderNeedsAName() throws Exception {
        screen.openShare("Documents");
        // An empty name is refused with a message, and Documents on the server keeps its three
        // entries.
        newFolderFromTheMainMenu("");
        assertEquals("Please enter a name.", app.dialogMessage().toString());
        assertEquals(3, documents.list().length);

        // The server refuses a folder in a read-only share, and the message says whom to ask.
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Documents is made read-only on disk so that the server refuses the new folder; it is
        // made writable again at the end.
        documents.setWritable(false);
        newFolderFromTheMainMenu("Plans");
        // The refusal comes back from the server later, so the test waits for its message.
        app.waitUntil("the refusal", () -> app.dialogShowing() && app.dialogMessage().toString().startsWith("You do not"));
        assertEquals("You do not have permission to do this.\n\nPlease contact your system administrator.", app.dialogMessage().toString());
        documents.setWritable(true);
    }

    @Test
    public void aWebShortcutIsUploadedAsAUrlFile() throws Exception {
        screen.openShare("Documents");
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Web Shortcut");
        FolderScreen.dialogField().setText("https://www.example.org/guide.html");
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the address, a second dialog asks for a name, offered as the page's file name
        // without its extension.
        assertEquals("guide", FolderScreen.dialogField().getText().toString());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        File shortcut = new File(documents, "guide.url");
        app.waitUntil("the uploaded shortcut", () -> shortcut.exists() && screen.names().contains("guide.url"));
        // The uploaded file holds the InternetShortcut section with CRLF line ends.
        assertEquals("[InternetShortcut]\r\nURL=https://www.example.org/guide.html\r\n", FolderScreen.read(shortcut));
    }

    @Test
    public void saveToMyDeviceKeepsACopyCountedOnTheTabAndAsksBeforeOverwriting() throws Exception {
        screen.openShare("Documents");
        screen.longPress("notes.txt");
        screen.tapMenu("Save to My Device");
        // Saved copies go under DBFiles in the app's files folder, with an entry kept through
        // FoldrItemDao.
        File saved = new File(app.activity.getFilesDir(), "DBFiles/notes.txt");
        app.waitUntil("the saved copy", saved::exists);
        assertEquals("Some notes", FolderScreen.read(saved));
        assertTrue(FoldrItemDao.exists(app.activity, "notes.txt"));
        // An idle lets the tab badge update before it is read.
        app.idle();
        // The My Device tab's badge counts newly saved files and reads 1 after the first save.
        TextView badge = (TextView) app.activity.getActionBar().getTabAt(2).getCustomView().findViewById(R.id.tab_title_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        screen.longPress("notes.txt");
        screen.tapMenu("Save to My Device");
        // Saving the same name again asks before overwriting. Declining leaves the badge count at
        // 1.
        assertEquals("An item named \"notes.txt\" already exists.", app.dialogMessage().toString());
        app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aFileEditedInAnotherAppIsUploadedBack() throws Exception {
        FolderScreen.write(new File(documents, "Reports/plan.docx"), "first draft");
        // An editor activity is registered for this type so that opening plan.docx has another app
        // to hand the file to.
        String type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        ComponentName editor = new ComponentName("org.example.editor", "org.example.editor.EditActivity");
        IntentFilter edits = new IntentFilter(Intent.ACTION_VIEW);
        edits.addCategory(Intent.CATEGORY_DEFAULT);
        edits.addDataType(type);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(editor, edits);

        screen.openShare("Documents");
        screen.tap("Reports");
        screen.waitForFolder("Reports");
        screen.tap("plan.docx");
        // The app starts a chooser whose EXTRA_INTENT is the VIEW intent. That intent must grant
        // write access so the editor can save back into the file.
        app.waitUntil("the app chooser", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The editor, in front of the app, saves its changes into the file it was handed.
        app.controller.pause().stop();
        // Mode "wt" truncates the file, so it holds only the new text.
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(view.getData(), "wt")) {
            out.write("second draft".getBytes(StandardCharsets.UTF_8));
        }
        // Robolectric reports no close after a write, so the test notifies the app's observers
        // itself; this is what starts the upload back to the server.
        WrittenFiles.closed(view.getData(), app.activity);
        File onServer = new File(documents, "Reports/plan.docx");
        app.waitUntil("the upload of the edited file", () -> "second draft".equals(FolderScreen.read(onServer)));
        // Back in front, the app still shows Reports, now with plan.docx listed among its files.
        app.controller.restart().resume();
        screen.waitForFolder("Reports");
        assertEquals(Arrays.asList("plan.docx", "q1.txt", "q2.txt"), screen.names());
    }

    @Test
    public void aFolderComesBackWithItsTitleAndFilesWhenTheSystemRestoresTheApp() throws Exception {
        screen.openShare("Pictures");

        // In the background the system destroys the activity and keeps its state as a parcel.
        app.controller.pause().stop();
        // The saved state is passed through a real Parcel and read back, so only what the app
        // writes into a parcel survives. The class loader is set so the app's own parcelables can
        // be read.
        Bundle state = new Bundle();
        app.controller.saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(getClass().getClassLoader());
        parcel.recycle();

        // A new activity, built with the old intent and the restored state, must show Pictures and
        // its Documents row without the test opening them again.
        ActivityController<FoldrTabActivity> again = Robolectric.buildActivity(FoldrTabActivity.class, app.activity.getIntent()).setup(restored);
        FoldrTabActivity activity = again.get();
        app.idle();
        assertTrue(activity.getCurrentFragment() instanceof ListFilesFragment);
        assertEquals("Pictures", activity.getTitle().toString());
        assertEquals(Arrays.asList("Documents"), FolderScreen.names((ListView) activity.getCurrentFragment().getView().findViewById(R.id.list)));
        // Only this second activity needs tearing down; the first one is already destroyed, so
        // leave() returns at once.
        again.pause().stop().destroy();
    }

    @Test
    public void aShareKeepsItsHiddenFlagsThroughAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        // Both flags are set, so each one must survive writeToParcel and CREATOR.
        new FoldrShare(new JSONObject().put("id", 7).put("name", "Archive").put("hidden", true).put("show_hidden", true)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FoldrShare share = FoldrShare.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(share.isHidden());
        assertTrue(share.isShowHiddenItems());
    }

    @Test
    public void aFileAndAnUploadOfTheSameNameAreOneRowInASet() throws Exception {
        FoldrShare share = new FoldrShare(new JSONObject().put("id", 1).put("name", "Documents"));
        ListFileItem file = new ListFileItem(new FoldrFile(1, new JSONObject().put("name", "Notes.txt").put("path", "/Notes.txt")));
        ListFileItem upload = new ListFileItem(new FoldrUploadItem(share, "/", new File("notes.txt"), null, false));
        // A server file Notes.txt and an upload of notes.txt into the same folder make one set
        // entry. For that, the two items must be equal and hash alike despite the case of their
        // names.
        assertEquals(1, new HashSet<>(Arrays.asList(file, upload)).size());
    }

    /**
     * Robolectric's FileObserver reports creating, changing and deleting a watched file, not
     * closing it after a write, which is what the app waits for. Here the test is the system that
     * tells the app's observers, when the other app closes a file it wrote.
     */
    @Implements(FileObserver.class)
    public static class WrittenFiles {
        /**
         * Observers that called startWatching and have not stopped. The list is static so that
         * closed() can reach them from the test.
         */
        private static final List<FileObserver> watching = new ArrayList<>();

        @RealObject
        private FileObserver observer;

        @Implementation
        protected void startWatching() {
            watching.add(observer);
        }

        @Implementation
        protected void stopWatching() {
            watching.remove(observer);
        }

        static void closed(Uri uri, Context context) throws Exception {
            // The URI's path after its /cache/ prefix is taken as relative to the cache folder.
            // Canonical paths make it comparable with each observer's path.
            String path = new File(context.getCacheDir(), uri.getPath().substring("/cache/".length())).getCanonicalPath();
            for (FileObserver observer : new ArrayList<>(watching)) {
                // Each watching observer is cast to FoldrFileObserver. The loop runs over a copy,
                // so an observer that stops watching during onEvent does not disturb it.
                if (new File(((FoldrFileObserver) observer).getPath()).getCanonicalPath().equals(path)) {
                    observer.onEvent(FileObserver.CLOSE_WRITE, null);
                }
            }
        }
    }

    /** The folder chooser of a move: its rows, its folders and its buttons. */
    private class ChooseFolder {
        final Dialog dialog;

        ChooseFolder() {
            // Waits until the latest dialog is the chooser, recognised by its list view.
            app.waitUntil("the folder chooser", () -> ShadowDialog.getLatestDialog().findViewById(R.id.move_file_list) != null);
            dialog = ShadowDialog.getLatestDialog();
        }

        ListView list() {
            // The list is returned only once the progress view is no longer visible, so its names
            // come from a finished listing.
            app.waitUntil("the folder chooser's list", () -> dialog.findViewById(R.id.move_file_progress).getVisibility() != View.VISIBLE);
            return (ListView) dialog.findViewById(R.id.move_file_list);
        }

        List<String> names() {
            return FolderScreen.names(list());
        }

        void open(String folder) {
            screen.tap(list(), folder);
            waitForFolder(folder);
        }

        void waitForFolder(String folder) {
            app.waitUntil("the folder " + folder + " in the chooser", () ->
                    folder.equals(((TextView) dialog.findViewById(R.id.move_file_screen_titlebar_folder)).getText().toString()));
        }

        void moveHere() {
            // Called for its wait, so the button is tapped only after the listing has finished.
            list();
            dialog.findViewById(R.id.move_file_toolbar_move_here).performClick();
            app.idle();
        }

        void newFolder(String name) {
            list();
            // The chooser's create-folder button opens a name dialog, which is answered the same
            // way as the main menu's.
            dialog.findViewById(R.id.move_file_toolbar_create_folder).performClick();
            FolderScreen.dialogField().setText(name);
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
