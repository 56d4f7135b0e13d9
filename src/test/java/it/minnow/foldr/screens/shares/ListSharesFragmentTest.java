/*
 * Checks the shares list that follows sign-in against a test server. It checks that the server's
 * shares are listed, that a tap opens one and lists its contents, and that a second tap while the
 * first share still loads cancels that load. Each test writes a file into the server's folder,
 * clears what earlier tests left, signs in and wraps the app in a FolderScreen helper. The screen
 * is left after each test.
 */
package it.minnow.foldr.screens.shares;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import java.io.File;
import java.util.Arrays;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J22: the shares list after sign-in, and opening a share. */
@RunWith(RobolectricTestRunner.class)
public class ListSharesFragmentTest {
    @Rule
    public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;

    @Before
    public void signIn() throws Exception {
        // Writing q1.txt also creates the Reports folder under Documents, which the first test
        // expects to see listed.
        FolderScreen.write(new File(server.root(), "Documents/Reports/q1.txt"), "first quarter");
        FolderScreen.forgetEarlierTests();
        app = AppDriver.signInAsAlice(server);
        screen = new FolderScreen(app);
    }

    @After
    public void leave() {
        screen.leave();
    }

    @Test
    public void theSharesAreListedAndATapOpensOne() {
        assertEquals(Arrays.asList("Documents", "Pictures"), screen.names());

        screen.openShare("Documents");
        assertEquals(Arrays.asList("Reports", "notes.txt"), screen.names());
    }

    @Test
    public void aTapWhileAShareLoadsCancelsTheLoadAndOpensNothing() throws Exception {
        // A slow server: it lists the shares under its own lock, held here until both taps are done.
        synchronized (server.server) {
            screen.tap("Documents");
            // The server is held on its lock, so the tapped row keeps showing its waiting spinner.
            assertEquals(View.VISIBLE, screen.row("Documents").findViewById(R.id.foldr_item_row_progress_waiting).getVisibility());
            screen.tap("Pictures");
            // The spinner going away after the second tap shows that the first load was cancelled.
            assertEquals(View.GONE, screen.row("Documents").findViewById(R.id.foldr_item_row_progress_waiting).getVisibility());
        }
        // With the lock released, the cancelled load gets time to finish and the main looper is
        // drained, so any late result would already have changed the screen.
        Thread.sleep(1000);
        app.idle();
        assertTrue(app.currentFragment() instanceof ListSharesFragment);

        screen.openShare("Pictures");
        // Pictures holds nothing, so its list is empty and the empty view shows.
        assertTrue(screen.names().isEmpty());
        assertTrue(app.currentFragment().getView().findViewById(R.id.list_view_files_empty).isShown());
    }
}
