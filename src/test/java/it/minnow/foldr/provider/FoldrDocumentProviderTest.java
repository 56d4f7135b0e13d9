package it.minnow.foldr.provider;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app using the server's files through the document provider, as the manifest registers
 * it: it queries and opens documents through the ContentResolver, on a thread of its own while the
 * main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldrDocumentProviderTest {
    static final String AUTHORITY = "it.minnow.foldr.provider";

    @Rule public ServerRule server = new ServerRule();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final ExecutorService otherApp = Executors.newSingleThreadExecutor();

    @After
    public void stopOtherApp() {
        otherApp.shutdownNow();
    }

    @Test
    public void theFoldrRootListsTheSharesTheirFoldersAndThumbnails() throws Exception {
        File documents = new File(server.root(), "Documents");
        new File(documents, "Letters").mkdir();
        Files.write(new File(documents, "Letters/letter.txt").toPath(), "Dear Bob".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(server.root(), "Pictures/photo.png"));
        AppDriver.signInAsAlice(server);

        List<String[]> roots = rows(DocumentsContract.buildRootsUri(AUTHORITY), Root.COLUMN_ROOT_ID, Root.COLUMN_TITLE, Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID);
        assertEquals(1, roots.size());
        assertEquals("[foldr, Foldr, Alice Plain, foldr]", java.util.Arrays.toString(roots.get(0)));

        List<String[]> shares = children("foldr");
        assertEquals("Documents", shares.get(0)[1]);
        assertEquals("Pictures", shares.get(1)[1]);
        assertEquals(2, shares.size());

        List<String[]> inDocuments = children(shares.get(0)[0]);
        assertEquals("[Letters, 0, " + Document.MIME_TYPE_DIR + "]", describe(inDocuments.get(0)));
        assertEquals("[notes.txt, 10, text/plain]", describe(inDocuments.get(1)));
        assertEquals(Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE, Integer.parseInt(inDocuments.get(1)[4]));
        List<String[]> inLetters = children(inDocuments.get(0)[0]);
        assertEquals("[letter.txt, 8, text/plain]", describe(inLetters.get(0)));

        String[] photo = children(shares.get(1)[0]).get(0);
        assertEquals("[photo.png, " + new File(server.root(), "Pictures/photo.png").length() + ", image/png]", describe(photo));
        assertTrue((Integer.parseInt(photo[4]) & Document.FLAG_SUPPORTS_THUMBNAIL) != 0);
        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(96, 96));
        byte[] thumbnail = asOtherApp(() -> {
            try (AssetFileDescriptor file = resolver.openTypedAssetFileDescriptor(document(photo[0]), "image/*", size, null);
                 InputStream in = file.createInputStream()) {
                return in.readAllBytes();
            }
        });
        assertTrue(thumbnail.length > 0);
    }

    // ---- the other app ----

    private Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /** The rows of a query: each the id, name, size, MIME type and flags of a document, or the columns asked for. */
    private List<String[]> rows(Uri uri, String... columns) throws Exception {
        return asOtherApp(() -> {
            List<String[]> rows = new ArrayList<>();
            try (Cursor cursor = resolver.query(uri, columns, (Bundle) null, null)) {
                while (cursor.moveToNext()) {
                    String[] row = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) row[i] = cursor.getString(i);
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    private List<String[]> children(String parentId) throws Exception {
        return rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId), Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS);
    }

    /** Name, size and type of a document row. */
    private static String describe(String[] row) {
        return "[" + row[1] + ", " + row[2] + ", " + row[3] + "]";
    }

    /** Runs a call on the other app's thread while the main looper is idled, and returns its result. */
    private <T> T asOtherApp(Callable<T> call) throws Exception {
        Future<T> result = otherApp.submit(call);
        long end = System.currentTimeMillis() + 30000;
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("the provider did not answer");
            Thread.sleep(20);
        }
        return result.get();
    }
}
