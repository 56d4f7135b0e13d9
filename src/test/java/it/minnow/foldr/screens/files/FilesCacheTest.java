package it.minnow.foldr.screens.files;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import it.minnow.foldr.R;
import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.screens.preview.PreviewWebFragment;
import it.minnow.foldr.screens.settings.SettingsScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J56: the local copies of opened files and the thumbnails, as the file lists use them. */
@RunWith(RobolectricTestRunner.class)
public class FilesCacheTest {
    @Rule
    public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;
    private File notes;

    @Before
    public void signIn() throws Exception {
        notes = new File(server.root(), "Documents/notes.txt");
        BufferedImage photo = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(photo, "png", new File(server.root(), "Pictures/photo.png"));
        FolderScreen.forgetEarlierTests();
        app = AppDriver.signInAsAlice(server);
        screen = new FolderScreen(app);
    }

    @After
    public void leave() {
        screen.leave();
    }

    /** The scratch area of share 1, Documents, where downloads and their cached copies go. */
    private File scratch(String name) {
        return new File(app.activity.getCacheDir(), "scratch/1/" + name);
    }

    /** Opens a text file from the list and returns what its preview shows. */
    private String open(String name) throws Exception {
        screen.tap(name);
        app.waitUntil("the preview of " + name, () -> app.currentFragment() instanceof PreviewWebFragment);
        WebView web = (WebView) app.currentFragment().getView().findViewById(R.id.preview_web_webview);
        try (InputStream in = app.activity.getContentResolver().openInputStream(Uri.parse(shadowOf(web).getLastLoadedUrl()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private ImageView icon(String name) {
        return (ImageView) screen.row(name).findViewById(R.id.foldr_item_row_icon);
    }

    private void back(String folder) {
        app.activity.onBackPressed();
        screen.waitForFolder(folder);
    }

    /** A cache limit of so many bytes, applied as the settings screen applies a new size. */
    private void limitTheCacheTo(long bytes) throws Exception {
        Configuration.setCacheSize(app.activity, bytes);
        FilesCache.invalidateCache(app.activity);
        Thread.sleep(500);
    }

    /** Under a 20-byte limit, the copy fetched again takes the place of the old one in the count. */
    @Test
    public void anOpenedFileIsKeptAndFetchedAgainOnceTheServerCopyChanges() throws Exception {
        limitTheCacheTo(20);
        screen.openShare("Documents");
        assertEquals("Some notes", open("notes.txt"));
        File cached = scratch("notes.txt._cache_");
        app.waitUntil("the cached copy", () -> cached.exists() && "Some notes".equals(FolderScreen.read(cached)));

        back("Documents");
        FolderScreen.write(notes, "Some newer notes");
        assertEquals("Some newer notes", open("notes.txt"));
        app.waitUntil("the new cached copy", () -> "Some newer notes".equals(FolderScreen.read(cached)));
    }

    @Test
    public void aCopyPushedOutOfTheLimitLeavesTheDevice() throws Exception {
        FolderScreen.write(new File(server.root(), "Documents/plan.txt"), "A plan of fifteen");
        limitTheCacheTo(20);
        screen.openShare("Documents");
        assertEquals("Some notes", open("notes.txt"));
        File cached = scratch("notes.txt._cache_");
        app.waitUntil("the cached copy", cached::exists);

        back("Documents");
        assertEquals("A plan of fifteen", open("plan.txt"));
        app.waitUntil("the plan's cached copy", () -> scratch("plan.txt._cache_").exists());
        assertFalse(cached.exists());
    }

    /** A copy kept of a file that is now a folder on the server is moved aside for the folder's files. */
    @Test
    public void aFileOpensInAFolderNamedLikeAnEarlierFile() throws Exception {
        FolderScreen.write(new File(server.root(), "Documents/Reports/q1.txt"), "First quarter");
        FolderScreen.write(scratch("Reports"), "An earlier file named Reports");
        screen.openShare("Documents");
        screen.tap("Reports");
        screen.waitForFolder("Reports");
        assertEquals("First quarter", open("q1.txt"));
    }

    @Test
    public void picturesShowTheServersThumbnailsWhichAreKept() throws Exception {
        screen.openShare("Pictures");
        // A row drawn while the download runs keeps its type icon, a bitmap too (48 px); rows drawn
        // once it is done show the 128 px thumbnail.
        app.waitUntil("the thumbnail", () -> icon("photo.png").getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon("photo.png").getDrawable()).getBitmap().getWidth() == 128);
        Bitmap thumbnail = ((BitmapDrawable) icon("photo.png").getDrawable()).getBitmap();
        assertEquals(85, thumbnail.getHeight());
        assertTrue(new File(app.activity.getCacheDir(), "scratch/2/photo.png.thumb").exists());
    }

    @Test
    public void withTheCacheDisabledAnOpenedFileIsNotKept() throws Exception {
        ActivityController<SettingsScreen> settings = Robolectric.buildActivity(SettingsScreen.class).setup();
        settings.get().findViewById(R.id.settings_screen_cache_size_button).performClick();
        screen.tapMenu("Disabled");
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        Thread.sleep(500);

        screen.openShare("Documents");
        assertEquals("Some notes", open("notes.txt"));
        Thread.sleep(500);
        app.idle();
        assertFalse(scratch("notes.txt._cache_").exists());
    }
}
