/*
 * Sets up files on the test server, signs in as alice, then acts as another app through OtherApp
 * to walk the provider from its root down to files and a thumbnail. Each listing feeds the next
 * query: the root id "foldr" lists the shares, a share's id lists its folder, and a folder's id
 * lists that folder. Rows are String arrays in the column order OtherApp.children asks for: id,
 * name, size, MIME type, flags.
 */
package it.minnow.foldr.provider;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.DocumentsContract.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J50: another app browses the Foldr root, the shares and their folders, with thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class FoldrDocumentProviderTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void theFoldrRootListsTheSharesTheirFoldersAndThumbnails() throws Exception {
        File documents = new File(server.root(), "Documents");
        // Letters is created before letter.txt is written because Files.write does not create
        // missing parent directories.
        new File(documents, "Letters").mkdir();
        Files.write(new File(documents, "Letters/letter.txt").toPath(), "Dear Bob".getBytes(StandardCharsets.UTF_8));
        // A blank 64x48 PNG; its encoded byte size is not fixed, so the later row check compares
        // against the file's real length.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(server.root(), "Pictures/photo.png"));
        AppDriver.signInAsAlice(server);
        OtherApp app = new OtherApp();

        List<String[]> roots = app.roots();
        assertEquals(1, roots.size());
        // The root row is id, title and summary, and the summary carries the signed-in user's
        // display name.
        assertEquals("[foldr, Foldr, Alice Plain]", Arrays.toString(roots.get(0)));

        List<String[]> shares = app.children("foldr");
        // Shares come back in the order Documents, Pictures, and indexes 0 and 1 below rely on
        // that order.
        assertEquals(2, shares.size());
        assertEquals("Documents", shares.get(0)[1]);
        assertEquals("Pictures", shares.get(1)[1]);

        List<String[]> inDocuments = app.children(shares.get(0)[0]);
        // Folders report size 0 and the directory MIME type, and Letters is listed before
        // notes.txt.
        assertEquals("[Letters, 0, " + Document.MIME_TYPE_DIR + "]", describe(inDocuments.get(0)));
        assertEquals("[notes.txt, 10, text/plain]", describe(inDocuments.get(1)));
        // Column 4 holds the flags; a text file carries exactly write and delete, with no
        // thumbnail bit.
        assertEquals(Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE, Integer.parseInt(inDocuments.get(1)[4]));
        // "Dear Bob" encodes to 8 UTF-8 bytes, matching the size column.
        assertEquals("[letter.txt, 8, text/plain]", describe(app.children(inDocuments.get(0)[0]).get(0)));

        String[] photo = app.children(shares.get(1)[0]).get(0);
        assertEquals("[photo.png, " + new File(server.root(), "Pictures/photo.png").length() + ", image/png]", describe(photo));
        // Only the thumbnail bit is checked, so other flags may also be set on the image.
        assertTrue((Integer.parseInt(photo[4]) & Document.FLAG_SUPPORTS_THUMBNAIL) != 0);
        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(96, 96));
        // The call runs on OtherApp's own thread because the provider waits for work posted to the
        // main looper.
        byte[] thumbnail = app.run(() -> {
            try (AssetFileDescriptor file = app.resolver.openTypedAssetFileDescriptor(app.document(photo[0]), "image/*", size, null);
                 InputStream in = file.createInputStream()) {
                return in.readAllBytes();
            }
        });
        // Only a non-empty result is checked, not the thumbnail's dimensions.
        assertTrue(thumbnail.length > 0);
    }

    /** Name, size and type of a document row. */
    private static String describe(String[] row) {
        // Leaves out row[0], the id, and row[4], the flags, so the expected strings stay free of
        // ids.
        return "[" + row[1] + ", " + row[2] + ", " + row[3] + "]";
    }
}
