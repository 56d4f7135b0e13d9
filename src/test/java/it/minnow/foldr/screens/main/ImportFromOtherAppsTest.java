/*
 * Plays another app that shares files or text with Foldr. share delivers the intent to the running
 * activity as Android would, and the test then answers the "Where would you like to save this?"
 * question. The positive answer picks a share and folder through chooseFolder and uploads to the
 * stub server, whose files are read back under server.root(). The negative answer saves on My
 * Device, checked through the saved-item database and the rows of the My Device tab. Most cases
 * sign in through signIn, while the signed-out case launches the app itself.
 */
package it.minnow.foldr.screens.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import it.minnow.foldr.R;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.files.ListFavouritesFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.screens.uploads.UploadScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J38 files and J39 text shared from another app to Foldr: uploaded to a folder or saved on My Device. */
@RunWith(RobolectricTestRunner.class)
public class ImportFromOtherAppsTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Stands in for the other app's storage: UploadScreen.offer writes each offered file under
     * this folder before it is put in the intent.
     */
    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private AppDriver app;
    /**
     * Set by signIn or by the signed-out case. The after-step calls leave() on it, so every case
     * has to set it.
     */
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

    private void signIn() throws Exception {
        app = UploadScreen.signInAsAlice(server.address());
        screen = new FolderScreen(app);
        rows = new UploadScreen(app);
    }

    /** The other app shares: Android hands the intent to the running Foldr, which it brings forward. */
    private void share(Intent intent) {
        // First checks that the manifest sends this intent to FoldrTabActivity. It then delivers
        // the intent the way Android does to an activity that is already running: paused, given
        // the new intent, then resumed.
        assertEquals(FoldrTabActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        app.controller.pause().newIntent(intent).resume();
        app.idle();
    }

    private void chooseFolder(String share) {
        chooseFolder(share, () -> { });
    }

    /** Taps the share, does what is asked meanwhile, and saves in the share's top folder. */
    private void chooseFolder(String share, Runnable meanwhile) {
        Dialog shares = ShadowDialog.getLatestDialog();
        ListView list = (ListView) shares.findViewById(R.id.choose_share_screen_list);
        // The share list loads from the server, so the test waits for the named share to be listed
        // before tapping it.
        app.waitUntil("the shares", () -> FolderScreen.names(list).contains(share));
        screen.tap(list, share);
        screen.settle();
        Dialog folders = ShadowDialog.getLatestDialog();
        // The folder dialog must have opened at the share's top folder, whose title is the share's
        // name, before anything else is done.
        app.waitUntil("the folder", () -> share.equals(((TextView) folders.findViewById(R.id.move_file_screen_titlebar_folder)).getText().toString()));
        // Runs while the folder dialog is open, so a case can send the app to the background at
        // exactly this point.
        meanwhile.run();
        folders.findViewById(R.id.move_file_toolbar_move_here).performClick();
        screen.settle();
    }

    private void showMyDevice() {
        app.activity.getActionBar().getTabAt(2).select();
        app.waitUntil("My Device", () -> app.currentFragment() instanceof ListFavouritesFragment && app.currentFragment().isResumed());
    }

    @Test
    public void filesSharedWhileSignedOutWaitForTheSignInThenGoToTheChosenFolder() throws Exception {
        FolderScreen.forgetEarlierTests();
        app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        screen = new FolderScreen(app);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                UploadScreen.offer(otherApp.getRoot(), "minutes.txt", "the minutes"),
                UploadScreen.offer(otherApp.getRoot(), "agenda.txt", "the agenda"))));
        share(send);
        // While signed out, the share asks nothing yet; the question has to wait until an account
        // is added.
        assertFalse(app.dialogShowing());

        app.addAccount(server.address(), "alice", "alice-pass");
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        assertEquals("Where would you like to save this?", app.dialogMessage().toString());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        chooseFolder("Documents");
        File documents = new File(server.root(), "Documents");
        // Uploads run in the background, so the files are read from the server's folder only once
        // no upload is left.
        app.waitUntil("the uploads", () -> !UploadsManager.isUploading());
        assertEquals("the minutes", FolderScreen.read(new File(documents, "minutes.txt")));
        assertEquals("the agenda", FolderScreen.read(new File(documents, "agenda.txt")));
    }

    @Test
    public void aFolderChosenAfterTheAppWasInTheBackgroundIsNotAlsoReportedCancelled() throws Exception {
        signIn();
        share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, UploadScreen.offer(otherApp.getRoot(), "report.pdf", "%PDF-1.4 report")));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The app goes to the background and comes back while the folder dialog is open. The
        // upload must still go through, with no cancel message on top.
        chooseFolder("Documents", () -> app.controller.pause().stop().restart().resume());
        app.waitUntil("the upload", () -> !UploadsManager.isUploading());
        assertEquals("%PDF-1.4 report", FolderScreen.read(new File(server.root(), "Documents/report.pdf")));
        assertFalse("no cancel reported as well: " + app.dialogMessage(), app.dialogShowing());
    }

    @Test
    public void aShareListFailingAfterTheChoiceWasCancelledIsNotReported() throws Exception {
        signIn();
        share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, UploadScreen.offer(otherApp.getRoot(), "report.pdf", "%PDF-1.4 report")));
        // The server holds the share list back while it is locked, and stops before it answers.
        synchronized (server.server) {
            app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            ShadowDialog.getLatestDialog().findViewById(R.id.choose_share_screen_titlebar_cancel).performClick();
            // The server is stopped while still locked. The pending share list request can
            // therefore only fail once the lock is released, which is after the choice was
            // cancelled.
            server.server.stop();
        }
        long end = System.currentTimeMillis() + 1000;
        app.waitUntil("the failed share list", () -> System.currentTimeMillis() > end);
        // After that failure, the message shown must be the FAILED_TO_SAVE_FILE text.
        assertEquals(app.activity.getString(R.string.FAILED_TO_SAVE_FILE), app.dialogMessage());
    }

    @Test
    public void aFileSharedToMyDeviceKeepsItsContentAndItsNameOnce() throws Exception {
        signIn();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, UploadScreen.offer(otherApp.getRoot(), "report.pdf", "%PDF-1.4 report"));
        share(send);
        assertEquals("Where would you like to save this?", app.dialogMessage().toString());
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        TextView badge = (TextView) app.activity.getActionBar().getTabAt(2).getCustomView().findViewById(R.id.tab_title_badge);
        app.waitUntil("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // One file saved on My Device shows as a badge of 1 on that tab.
        assertEquals("1", badge.getText().toString());

        showMyDevice();
        // The row gives the name and the size: "%PDF-1.4 report" is 15 characters, hence 15 B. The
        // file at the stored path must hold the same text.
        assertEquals(Arrays.asList("report.pdf: 15 B"), rows.rows());
        assertEquals("%PDF-1.4 report", FolderScreen.read(new File(FoldrItemDao.getAll(context).get(0).getPath())));

        // The same file again: the name is taken, and the import starts over.
        share(send);
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("An item named \"report.pdf\" already exists.", app.dialogMessage().toString());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Where would you like to save this?", app.dialogMessage().toString());
        // Cancelling the repeated question ends the second import, so My Device still has one item
        // under the one name.
        ShadowDialog.getLatestDialog().cancel();
        app.idle();
        assertEquals(1, FoldrItemDao.getAll(context).size());
        assertEquals(Arrays.asList("report.pdf: 15 B"), rows.rows());
    }

    @Test
    public void sharedTextIsSavedUnderTheNameGivenAndALinkUploadedAsAShortcut() throws Exception {
        signIn();
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"));
        app.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Text is saved under a name the user can edit, first offered as Untitled.txt. The saved
        // file holds just the text, so "Buy milk" gives 8 B.
        assertEquals("Untitled.txt", FolderScreen.dialogField().getText().toString());
        FolderScreen.dialogField().setText("shopping.txt");
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        showMyDevice();
        rows.await(rows::rows, seen -> seen.equals(Arrays.asList("shopping.txt: 8 B")));
        assertEquals("Buy milk", FolderScreen.read(new File(FoldrItemDao.getAll(context).get(0).getPath())));

        // Text that is a web link goes to a server folder as an Untitled.url shortcut, whose
        // content holds a URL= line with the link.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/page"));
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        chooseFolder("Documents");
        assertEquals("Untitled.url", FolderScreen.dialogField().getText().toString());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        File shortcut = new File(server.root(), "Documents/Untitled.url");
        app.waitUntil("the upload", () -> !UploadsManager.isUploading());
        assertTrue(FolderScreen.read(shortcut).contains("URL=https://example.com/page"));
    }
}
