/*
 * Runs each preview path from the Documents share. The before-each method writes one file per case
 * into the server's tree, signs in and opens the share, and open taps a name and waits until the
 * expected preview fragment is both current and resumed. Web previews are checked through the
 * WebView shadow's last loaded URL, which is read back through the content resolver when it is a
 * content address. Hand-offs to other apps are checked on the started intent and the stream it
 * carries. The image case checks the scaled bitmap and what the clipboard and gallery receive.
 * installViewerFor registers a fake viewer in the shadow package manager; a type with no viewer is
 * offered through ACTION_SEND instead.
 */
package it.minnow.foldr.screens.preview;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;
import it.minnow.foldr.utils.mitUtils;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24-J26: opening a file from a folder previews it, or hands it to another app. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule
    public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;

    @Before
    public void signInAndOpenDocuments() throws Exception {
        // Each file name selects the preview path under test, and each content is the least its
        // reader needs.
        File documents = new File(server.root(), "Documents");
        FolderScreen.write(new File(documents, "page.html"), "<html><head><title>Page</title></head><body>Hello</body></html>");
        // A two-page PDF: the page tree's Count of 2 is what the title's "1 of 2" reports.
        FolderScreen.write(new File(documents, "guide.pdf"), "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
                + "4 0 obj <</Type /Page /Parent 2 0 R>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n");
        // A 300 x 200 black picture; the image test checks how it is scaled.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(documents, "photo.png"));
        FolderScreen.write(new File(documents, "budget.gsheet"), "Budget 2025");
        // A .url shortcut with CRLF lines and a URL= entry.
        FolderScreen.write(new File(documents, "site.url"), "[InternetShortcut]\r\nURL=https://www.example.org/\r\n");
        // Has no shortcut section and no URL line, for the error case.
        FolderScreen.write(new File(documents, "broken.url"), "not a shortcut");
        FolderScreen.write(new File(documents, "find.webloc"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "\t<key>URL</key>\n\t<string>https://www.example.org/find?q=notes&amp;page=2</string>\n</dict>\n</plist>\n");
        // Two bytes, compared byte for byte after the hand-off.
        FolderScreen.write(new File(documents, "bundle.zip"), "PK");
        FolderScreen.forgetEarlierTests();
        app = AppDriver.signInAsAlice(server);
        screen = new FolderScreen(app);
        screen.openShare("Documents");
    }

    @After
    public void leave() {
        screen.leave();
    }

    /**
     * The unchecked cast is covered by the wait, which has already seen the current fragment as an
     * instance of preview.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(String name, Class<T> preview) {
        screen.tap(name);
        // The fragment must be resumed as well as current, so its views exist before the caller
        // reads them.
        app.waitUntil("the preview of " + name, () -> preview.isInstance(app.currentFragment()) && app.currentFragment().isResumed());
        return (T) app.currentFragment();
    }

    private void back() {
        // Back has to return to the Documents listing before the next file is tapped.
        app.activity.onBackPressed();
        screen.waitForFolder("Documents");
    }

    private String title() {
        // valueOf lets a null title compare as text instead of throwing.
        return String.valueOf(app.activity.getTitle());
    }

    private static WebView webView(Fragment preview) {
        return (WebView) preview.getView().findViewById(R.id.preview_web_webview);
    }

    /** What the other end of a content:// address reads. */
    private String read(Uri uri) throws Exception {
        // try-with-resources closes the stream once readAllBytes has taken everything the provider
        // serves.
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String shownIn(Fragment preview) throws Exception {
        // The web preview loads a local address for the file, so reading that address gives
        // exactly what the preview shows.
        return read(Uri.parse(shadowOf(webView(preview)).getLastLoadedUrl()));
    }

    /** Another app on the device that opens files of this type. */
    private void installViewerFor(String type) throws Exception {
        // A made-up component; only its intent filter matters to the package manager shadow.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit VIEW intents resolve only to activities whose filters include CATEGORY_DEFAULT.
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataType(type);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, views);
    }

    @Test
    public void textFilesAndWebPagesOpenInTheWebPreview() throws Exception {
        PreviewWebFragment text = open("notes.txt", PreviewWebFragment.class);
        assertEquals("notes.txt", title());
        assertEquals("Some notes", shownIn(text));
        // Plain text has no web toolbar, while the HTML page below does.
        assertEquals(View.GONE, text.getView().findViewById(R.id.preview_web_toolbar).getVisibility());
        back();

        PreviewWebFragment page = open("page.html", PreviewWebFragment.class);
        assertTrue(shownIn(page).contains("<body>Hello</body>"));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.preview_web_toolbar).getVisibility());
    }

    @Test
    public void pdfsOpenInThePdfPreviewWithThePageInTheTitle() throws Exception {
        open("guide.pdf", PreviewPdfFragment.class);
        // The counter counts the PDF's two pages from 1.
        assertEquals("guide.pdf (1 of 2)", title());
    }

    @Test
    public void imagesOpenInTheImagePreviewWhereALongPressCopiesOrSavesThem() throws Exception {
        PreviewImageFragment preview = open("photo.png", PreviewImageFragment.class);
        ImageView image = (ImageView) preview.getView().findViewById(R.id.preview_image_displayed_image);
        // Each poll settles the screen first, so work queued by the image load can run before the
        // drawable is checked.
        app.waitUntil("the image", () -> {
            screen.settle();
            return image.getDrawable() instanceof BitmapDrawable;
        });
        // Scaled to 1024 pixels wide, as a 300 x 200 picture.
        assertEquals(1024, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Scaling keeps the 3:2 ratio: 200 x 1024 / 300 = 682.67, kept as 682.
        assertEquals(682, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals("photo.png", ((TextView) preview.getView().findViewById(R.id.preview_image_name)).getText().toString());

        longPress(image);
        assertEquals(Arrays.asList("Copy to Clipboard", "Save to Gallery"), screen.menuTexts());
        screen.tapMenu("Copy to Clipboard");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        Uri copied = clipboard.getPrimaryClip().getItemAt(0).getUri();
        // The clip carries a URI to a scratch copy of the file, not to the server path.
        assertTrue(copied.getPath().endsWith("/scratch/1/photo.png"));

        ShadowContentResolver gallery = shadowOf(app.activity.getContentResolver());
        // An empty RoboCursor answers queries on the gallery's external images table.
        gallery.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new RoboCursor());
        longPress(image);
        screen.tapMenu("Save to Gallery");
        // The first insert the shadow resolver recorded is the saved picture's row.
        ContentValues saved = gallery.getInsertStatements().get(0).getContentValues();
        assertEquals("photo.png", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The picture is saved as JPEG even though its source is PNG.
        assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** The image is read on a thread of its own (runAfterDelay off the main thread), which ends once it has run. */
    @Test
    public void theThreadThatReadsAnImageEndsAfterwards() throws Exception {
        // AtomicReference carries the thread from the delayed run to the test's thread.
        AtomicReference<Thread> reader = new AtomicReference<>();
        // The action records the thread it ran on; 250 is the delay in milliseconds.
        mitUtils.runAfterDelay(false, 250, () -> reader.set(Thread.currentThread()));
        app.waitUntil("the delayed run", () -> reader.get() != null);
        // join waits at most 5 s, and a thread still alive after that fails the next check.
        reader.get().join(5000);
        assertFalse(reader.get().isAlive());
    }

    /** A finger held on the view until the system calls it a long press. */
    private void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, so the view treats them as a single gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Settling twice between down and up is what lets the view's long-press detection fire
        // before the finger lifts.
        screen.settle();
        screen.settle();
        // Up keeps the original down time, uses the current event time and lands at the same
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        screen.settle();
    }

    @Test
    public void googleSuiteFilesOpenTheirEditLinkInTheWebPreview() throws Exception {
        PreviewWebFragment preview = open("budget.gsheet", PreviewWebFragment.class);
        // The edit link is loaded once it arrives, so the test waits for any URL at all.
        app.waitUntil("the edit link", () -> shadowOf(webView(preview)).getLastLoadedUrl() != null);
        String link = shadowOf(webView(preview)).getLastLoadedUrl();
        // The link must lead to the server's /services/gdrive/view/ path, and browsing it returns
        // the sheet's text.
        assertTrue(link, link.startsWith("https://" + server.address() + "/services/gdrive/view/"));
        assertTrue(AppDriver.browse(new Request.Builder().url(link).build()).contains("Budget 2025"));
        assertEquals("budget.gsheet", title());
    }

    @Test
    public void aWebShortcutOpensItsAddressAndABrokenOneIsReported() throws Exception {
        PreviewWebFragment preview = open("site.url", PreviewWebFragment.class);
        assertEquals("https://www.example.org/", shadowOf(webView(preview)).getLastLoadedUrl());
        back();

        screen.tap("broken.url");
        app.waitUntil("the error", () -> app.dialogShowing());
        // A shortcut without an address ends in the generic error dialog instead of a preview.
        assertEquals("Something went wrong. Please try again.", app.dialogMessage().toString());
    }

    @Test
    public void aMacWebShortcutOpensItsAddressUnescaped() throws Exception {
        PreviewWebFragment preview = open("find.webloc", PreviewWebFragment.class);
        // The XML parse has decoded &amp; to a plain & in the loaded address.
        assertEquals("https://www.example.org/find?q=notes&page=2", shadowOf(webView(preview)).getLastLoadedUrl());
    }

    @Test
    public void openHandsThePreviewedFileToAnotherApp() throws Exception {
        installViewerFor("text/plain");
        open("notes.txt", PreviewWebFragment.class);
        screen.tapActionBar(R.id.action_preview_open_with_viewer);

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // The view intent arrives wrapped in a chooser, under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The data URI serves the same bytes as the file on the server.
        assertEquals("Some notes", read(view.getData()));
    }

    @Test
    public void aFileNoOtherAppViewsIsOfferedForSending() throws Exception {
        screen.tap("bundle.zip");
        // Tapping a file no app views goes straight to the chooser without a preview; peek waits
        // without taking the intent off the queue.
        app.waitUntil("the app chooser", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The file travels as EXTRA_STREAM and is readable through the resolver.
        assertEquals("PK", read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
