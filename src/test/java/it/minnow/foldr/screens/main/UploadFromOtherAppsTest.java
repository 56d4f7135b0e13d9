/*
 * Drives the signed-in app into a nested folder, asks to upload from other apps, and checks the
 * picker request that the screen starts. It then hands a file back through UploadScreen and
 * follows that file to the server. ServerRule supplies the server's directory tree, so a folder
 * made under server.root() is what the app lists, and the uploaded copy is read back from the same
 * tree. TemporaryFolder holds the other app's file. The screen field is set inside the test and
 * used by leave(), which runs after it.
 */
package it.minnow.foldr.screens.main;

import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.uploads.UploadScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36: files picked in other apps through the system picker are uploaded to the folder on screen. */
@RunWith(RobolectricTestRunner.class)
public class UploadFromOtherAppsTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    private FolderScreen screen;

    @After
    public void leave() {
        screen.leave();
    }

    @Test
    public void aFilePickedInAnotherAppIsCopiedAndUploadedToTheFolderOnScreen() throws Exception {
        File reports = new File(server.root(), "Documents/Reports");
        // The folder has to exist in the server's tree before the app lists Documents, so that
        // tapping Reports finds it.
        reports.mkdirs();
        AppDriver app = UploadScreen.signInAsAlice(server.address());
        screen = new FolderScreen(app);
        UploadScreen uploads = new UploadScreen(app);
        screen.openShare("Documents");
        screen.tap("Reports");
        screen.waitForFolder("Reports");

        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Upload from Other Apps");
        // peek reads the started request without taking it off the shadow's queue.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).peekNextStartedActivityForResult();
        assertEquals(16, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", request.intent.getType());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        uploads.pick(UploadScreen.offer(otherApp.getRoot(), "q3.txt", "third quarter"));
        app.waitUntil("the copy", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Preparing q3.txt for download…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // 13 B is the length of "third quarter": 5 + 1 + 7 characters, one byte each.
        uploads.await(uploads::rows, rows -> rows.equals(Arrays.asList("q3.txt: 13 B")));
        assertEquals("third quarter", FolderScreen.read(new File(reports, "q3.txt")));
        // By the time the row is listed, the progress dialog has been dismissed.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
