package it.minnow.foldr.testing;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import stubserver.FileServer;

/** The stand-in file server (stubs/server) on a free port, over a temporary folder holding the shares "Documents" and "Photos"; stopped after the test. */
public class ServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public FileServer server;
    public File root;

    @Override
    protected void before() throws Throwable {
        folder.create();
        root = folder.getRoot();
        File documents = folder.newFolder("Documents");
        new File(documents, "Reports").mkdir();
        new File(documents, "notes.txt").createNewFile();
        folder.newFolder("Photos");
        server = FileServer.start(root, 0);
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }
}
