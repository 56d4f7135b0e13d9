/*
 * Checks the upload queue as the folder's rows and the Uploads screen show it, against a test
 * server. Files are offered from a temporary folder standing in for another app and picked through
 * the folder's action-bar menu. A helper then waits until UploadsManager holds all of them. The
 * first test makes an upload fail on a name clash, then cancels one upload, retries both and
 * clears them. The second routes the app through Network, a local relay whose app-to-server bytes
 * can be stalled, so that one upload stays in flight while Cancel All runs.
 */
package it.minnow.foldr.screens.uploads;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import it.minnow.foldr.R;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J35: the upload queue as the folder rows and the Uploads screen show it; clear, cancel all, retry, cancel one. */
@RunWith(RobolectricTestRunner.class)
public class ListUploadsFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Holds the files offered as if by another app.
     */
    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    private AppDriver app;
    private FolderScreen screen;
    private UploadScreen uploads;
    /**
     * Set only by the cancel-all test; leave checks it for null.
     */
    private Network network;

    private void signIn(String address) throws Exception {
        app = UploadScreen.signInAsAlice(address);
        screen = new FolderScreen(app);
        uploads = new UploadScreen(app);
    }

    @After
    public void leave() throws IOException {
        // screen stays null if a test fails before signIn finishes.
        if (screen != null) screen.leave();
        if (network != null) network.close();
    }

    /**
     * Picks the files and waits, with the main looper still, until the app has copied them all
     * into the queue: the first upload starts only then, so the queue holds what the test means.
     */
    private void uploadFromOtherApps(Uri... uris) throws InterruptedException {
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Upload from Other Apps");
        // The target is counted before picking: with 1 upload already queued and 2 picked, the
        // wait lasts until 3 are queued. The wait ends after 20 s without failing, and the later
        // awaits then catch the shortfall.
        int queued = UploadsManager.getUploadItems().size() + uris.length;
        uploads.pick(uris);
        long end = System.currentTimeMillis() + 20000;
        while (UploadsManager.getUploadItems().size() < queued && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private void openUploadsScreen() {
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Uploads");
    }

    @Test
    public void aFailedUploadStaysListedAndHoldsTheQueueUntilRetried() throws Exception {
        File documents = new File(server.root(), "Documents");
        new File(documents, "Reports").mkdir();
        signIn(server.address());
        screen.openShare("Documents");
        // Meanwhile someone makes a folder of the name the first upload has.
        File folder = new File(documents, "a.txt");
        folder.mkdir();

        uploadFromOtherApps(UploadScreen.offer(otherApp.getRoot(), "a.txt", "first"), UploadScreen.offer(otherApp.getRoot(), "b.txt", "second"));
        // Rows read as "name: status"; the folder Reports has an empty status.
        uploads.await(uploads::rows, rows -> rows.equals(Arrays.asList("Reports: ", "a.txt: Upload failed", "b.txt: Pending", "notes.txt: 10 B")));
        app.waitUntil("the toast", () -> "Could not upload a.txt.".equals(ShadowToast.getTextOfLatestToast()));
        // The row drawn for the pending upload, drawn again for the failed one, shows no spinner.
        ListView list = (ListView) app.currentFragment().getView().findViewById(R.id.list);
        // Position 2 is the pending b.txt, drawn with its spinner. That view is then passed back
        // as the recycled view for position 1, the failed a.txt, so the check covers a reused row.
        View row = list.getAdapter().getView(2, null, list);
        list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.foldr_item_row_progress_waiting).getVisibility());

        screen.row("b.txt").findViewById(R.id.foldr_item_row_icon_menu).performClick();
        screen.tapMenu("Cancel Upload");
        // A cancelled upload leaves the folder's rows, although the Uploads screen still lists it
        // as Cancelled.
        assertEquals(Arrays.asList("Reports: ", "a.txt: Upload failed", "notes.txt: 10 B"), uploads.rows());

        // Coming back from another folder lists this one again.
        screen.tap("Reports");
        screen.waitForFolder("Reports");
        app.activity.onBackPressed();
        uploads.await(uploads::rows, rows -> rows.equals(Arrays.asList("Reports: ", "a.txt: Upload failed", "notes.txt: 10 B")));

        // Removing the folder clears the name clash, so the retry can succeed.
        folder.delete();
        app.activity.onBackPressed();
        openUploadsScreen();
        assertEquals(Arrays.asList("a.txt: Upload failed", "b.txt: Cancelled"), uploads.uploads());
        screen.tapActionBar(R.id.menu_drop_down_item);
        // With nothing uploading, the menu offers Retry where the second test, mid-upload, sees
        // Cancel All Uploads.
        assertEquals(Arrays.asList("Clear Completed", "Retry"), screen.menuTexts());
        // Retry takes up every upload that ended before reaching the server.
        screen.tapMenu("Retry");
        uploads.await(uploads::uploads, rows -> rows.equals(Arrays.asList("a.txt: Uploaded a.txt to Documents", "b.txt: Uploaded b.txt to Documents")));
        assertEquals("first", FolderScreen.read(new File(documents, "a.txt")));
        assertEquals("second", FolderScreen.read(new File(documents, "b.txt")));

        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Clear Completed");
        assertEquals(Arrays.asList(), uploads.uploads());
        // With the list cleared, the Uploads screen shows its empty view.
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.list_uploads_empty).getVisibility());
    }

    @Test
    public void cancelAllStopsTheUploadsOnTheirWayButNotAFinishedOne() throws Exception {
        network = new Network(server.server.port());
        signIn(network.address());
        screen.openShare("Documents");
        uploadFromOtherApps(UploadScreen.offer(otherApp.getRoot(), "done.txt", "done"));
        uploads.await(uploads::rows, rows -> rows.contains("done.txt: 4 B"));

        // 16 << 20 is 16,777,216 characters, which the row shows as 17 MB.
        Uri big = UploadScreen.offer(otherApp.getRoot(), "big.bin", new String(new char[16 << 20]));
        Uri small = UploadScreen.offer(otherApp.getRoot(), "small.txt", "small");
        // After 65,536 (64 << 10) more bytes from the app, the relay stops passing them, so
        // big.bin stays partly sent and small.txt waits behind it.
        network.stallAfter(64 << 10);
        uploadFromOtherApps(big, small);
        // The upload in progress is listed first.
        uploads.await(uploads::rows, rows -> rows.get(0).matches("big.bin: Uploaded [0-9.]+ MB of 17 MB") && rows.contains("small.txt: Pending"));
        assertEquals(View.VISIBLE, screen.row("big.bin").findViewById(R.id.foldr_item_row_progress).getVisibility());

        app.activity.onBackPressed();
        openUploadsScreen();
        List<String> rows = uploads.uploads();
        assertEquals("done.txt: Uploaded done.txt to Documents", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("big.bin: Uploaded [0-9.]+ MB of 17 MB"));
        assertEquals("small.txt: Pending", rows.get(2));
        screen.tapActionBar(R.id.menu_drop_down_item);
        assertEquals(Arrays.asList("Clear Completed", "Cancel All Uploads"), screen.menuTexts());
        screen.tapMenu("Cancel All Uploads");
        uploads.await(uploads::uploads, seen -> seen.equals(Arrays.asList(
                "done.txt: Uploaded done.txt to Documents", "big.bin: Cancelled", "small.txt: Cancelled")));

        // The stalled bytes are released so the cancelled transfer's connection can end. After
        // that, only the finished upload and notes.txt are in the share, not counting names that
        // start with a dot.
        network.flow();
        app.waitUntil("the queue to stop", () -> !UploadsManager.isUploading());
        assertEquals(Arrays.asList("done.txt", "notes.txt"), Arrays.asList(new File(server.root(), "Documents").list((dir, name) -> !name.startsWith("."))));
        screen.tapActionBar(R.id.menu_drop_down_item);
        screen.tapMenu("Clear Completed");
        assertEquals(Arrays.asList(), uploads.uploads());
    }

    /** A relay between the app and the server that can stall, as a slow network does. */
    static class Network {
        /**
         * Port 0 lets the system pick a free port, which address() reports.
         */
        private final ServerSocket socket = new ServerSocket(0);
        private final Object lock = new Object();
        /**
         * Bytes the app may still send to the server. Long.MAX_VALUE means unlimited and is never
         * reduced.
         */
        private long allowance = Long.MAX_VALUE;

        Network(int serverPort) throws IOException {
            // For each app connection, opens a new connection to the server and pumps both
            // directions. The loop ends when close() closes the listening socket and accept
            // throws. The thread is a daemon so it never holds the JVM open.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket app = socket.accept(), server = new Socket("localhost", serverPort);
                        relay(app, server, true);
                        relay(server, app, false);
                    }
                } catch (IOException closed) {
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        String address() {
            return "localhost:" + socket.getLocalPort();
        }

        /** From now on the app's bytes pass to the server only up to this many. */
        void stallAfter(long bytes) {
            synchronized (lock) {
                allowance = bytes;
            }
        }

        void flow() {
            synchronized (lock) {
                allowance = Long.MAX_VALUE;
                // Wakes the pumps that wait in take for allowance.
                lock.notifyAll();
            }
        }

        void close() throws IOException {
            // Releases any pump waiting in take before the listening socket closes.
            flow();
            socket.close();
        }

        /**
         * Starts one daemon pump for a single direction; only the app-to-server direction is
         * metered.
         */
        private void relay(Socket from, Socket to, boolean fromApp) {
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    // Each read asks for at most what take grants. With 65,536 allowed and an
                    // 8192-byte buffer, 8 full reads pass and the next take blocks. take never
                    // grants 0, so the loop ends only at the end of the stream.
                    for (int n; (n = in.read(buffer, 0, fromApp ? take(buffer.length) : buffer.length)) > 0; ) {
                        out.write(buffer, 0, n);
                        // Charges what was actually read. With several connections pumping at once
                        // the allowance can drop below zero, which take treats as stalled.
                        if (fromApp) spend(n);
                    }
                } catch (IOException | InterruptedException closed) {
                } finally {
                    try {
                        from.close();
                        // Closing both sockets also ends the opposite pump, whose read then fails.
                        to.close();
                    } catch (IOException ignored) {
                    }
                }
            });
            pump.setDaemon(true);
            pump.start();
        }

        private int take(int most) throws InterruptedException {
            synchronized (lock) {
                while (allowance <= 0) lock.wait();
                // The cast cannot overflow, since the minimum is at most most, an int.
                return (int) Math.min(most, allowance);
            }
        }

        private void spend(int n) {
            synchronized (lock) {
                // Unlimited stays unlimited: the sentinel is never counted down.
                if (allowance != Long.MAX_VALUE) allowance -= n;
            }
        }
    }
}
