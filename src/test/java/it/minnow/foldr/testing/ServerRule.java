package it.minnow.foldr.testing;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.FileServer;

/**
 * Starts the replacement server on a free port over a temporary folder holding two shares,
 * "Documents" (with notes.txt) and "Pictures" (empty), and stops it after the test.
 */
public class ServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public FileServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        File documents = folder.newFolder("Documents");
        Files.write(new File(documents, "notes.txt").toPath(), "Some notes".getBytes(StandardCharsets.UTF_8));
        folder.newFolder("Pictures");
        server = FileServer.start(folder.getRoot(), 0);
    }

    @Override
    protected void after() {
        if (server != null) server.stop();
        folder.delete();
    }

    /** The folder the shares live in. */
    public File root() {
        return folder.getRoot();
    }

    /** What the user types as the server address: "localhost:PORT". */
    public String address() {
        return server.address();
    }
}
