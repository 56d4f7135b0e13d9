package it.minnow.foldr.provider;

import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J52 and J53: another app creates a document in a share, writes it, and deletes another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FileCloseEvents.Observer.class, FileCloseEvents.Descriptor.class })
public class ProviderCreateDeleteTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void anotherAppCreatesAndDeletesDocuments() throws Exception {
        AppDriver.signInAsAlice(server);
        OtherApp app = new OtherApp();
        String documents = app.child("foldr", "Documents")[0];
        // As in a "Save as", the folder is listed first, so its listing is cached when the new document is written.
        Uri notes = app.document(app.child(documents, "notes.txt")[0]);

        Uri created = app.run(() -> DocumentsContract.createDocument(app.resolver, app.document(documents), "text/plain", "todo.txt"));
        // Document ids are paths: the new id is the parent's id, prefixed with a slash, followed
        // by the file name.
        assertEquals("/" + documents + "/todo.txt", DocumentsContract.getDocumentId(created));
        File todo = new File(server.root(), "Documents/todo.txt");
        // The file exists on the server right after createDocument, before anything is written to
        // it.
        assertTrue(todo.isFile());
        app.run(() -> {
            try (OutputStream out = app.resolver.openOutputStream(created)) {
                out.write("Milk".getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
        // "Milk" is 4 bytes; the server copy only reaches that length some time after the stream
        // closes, so this polls instead of asserting.
        OtherApp.waitUntil("the new document's text on the server", () -> todo.length() == 4);

        // deleteDocument returns true when the provider reports that the delete worked.
        assertTrue(app.run(() -> DocumentsContract.deleteDocument(app.resolver, notes)));
        assertFalse(new File(server.root(), "Documents/notes.txt").exists());
        // This listing is queried after the delete, so a cached listing that still showed
        // notes.txt would fail here.
        for (String[] row : app.children(documents)) assertFalse(row[1].equals("notes.txt"));
    }
}
