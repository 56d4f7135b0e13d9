/*
 * Reads notes.txt through the provider and checks its text, then opens a write descriptor, writes
 * new text and closes it. It then polls the server file until it holds the edited text, since the
 * upload happens once the file is closed. Both provider calls run on OtherApp's thread while the
 * main looper is driven.
 */
package it.minnow.foldr.provider;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;

/** J51: another app opens a server file, and its edit is uploaded when it closes the file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FileCloseEvents.Observer.class, FileCloseEvents.Descriptor.class })
public class ProviderOpenDocumentTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void anotherAppReadsAFileAndItsEditReachesTheServerOnClose() throws Exception {
        AppDriver.signInAsAlice(server);
        OtherApp app = new OtherApp();
        // Two lookups chain together: the Documents share's id comes first, then notes.txt's id
        // inside it.
        Uri notes = app.document(app.child(app.child("foldr", "Documents")[0], "notes.txt")[0]);

        String read = app.run(() -> {
            try (InputStream in = app.resolver.openInputStream(notes)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        assertEquals("Some notes", read);

        app.run(() -> {
            try (ParcelFileDescriptor descriptor = app.resolver.openFileDescriptor(notes, "w");
                 FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
                // Collecting garbage while the descriptor is still open checks that the upload on
                // close does not depend on objects the collector could free.
                System.gc(); // the other app takes its time; the provider's process collects garbage meanwhile
                out.write("Edited notes".getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
        File onServer = new File(server.root(), "Documents/notes.txt");
        // The polling gives up after 30 seconds with an AssertionError that names "the edit on the
        // server".
        OtherApp.waitUntil("the edit on the server",
                () -> "Edited notes".equals(new String(Files.readAllBytes(onServer.toPath()), StandardCharsets.UTF_8)));
    }
}
