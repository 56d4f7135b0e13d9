/*
 * Takes an audio file from a share through to the streaming screen and checks playback against
 * Robolectric's shadow media player. Setup writes song.mp3 into the server's Documents share and
 * makes the JVM trust the test server's TLS certificate through the javax.net.ssl trust-store
 * properties. It then walks the sign-in screens until the shares list shows. streamTheSong
 * registers fake media info for the song's URL, chooses to stream it and returns the intent the
 * app starts. open builds the player screen from that intent and hands it a surface. One test
 * checks playing, the controls and pausing; the other leaves the screen before playback starts and
 * expects the player released.
 */
package it.minnow.foldr.screens.streaming;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import it.minnow.foldr.R;
import it.minnow.foldr.screens.files.FolderScreen;
import it.minnow.foldr.screens.login.serveraddress.ServerAddressFragment;
import it.minnow.foldr.screens.login.websignin.WebSignInFragment;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import it.minnow.foldr.testing.AppDriver;
import it.minnow.foldr.testing.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: an audio file on a server the device trusts plays in the streaming screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private AppDriver app;
    private FolderScreen screen;
    /**
     * Set by the ShadowMediaPlayer create listener on the thread that makes the player, and read
     * by the polling waits on the test thread.
     */
    private MediaPlayer player;

    @Before
    public void signInToATrustedServer() throws Exception {
        FolderScreen.write(new File(server.root(), "Documents/song.mp3"), "ID3 not really music");
        trustTheServersCertificate();
        FolderScreen.forgetEarlierTests();
        // Each screen change happens asynchronously, so every step waits for the next screen
        // before acting on it.
        app = AppDriver.launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.waitUntil("the server address screen", () -> app.currentFragment() instanceof ServerAddressFragment);
        app.type(R.id.foldr_signin_address_edit_text, server.address());
        app.click(R.id.foldr_signin_address_submit_button);
        app.waitUntil("the web sign-in screen", () -> app.currentFragment() instanceof WebSignInFragment);
        app.finishWebPage(app.signInOnWebPage("alice", "alice-pass"));
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        screen = new FolderScreen(app);
    }

    @After
    public void leave() {
        screen.leave();
        // Clears the trust-store path set in setup, so later tests in the same JVM do not use it.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    /** The device trusts the server's certificate, as the system's trusted CAs would. */
    private void trustTheServersCertificate() throws Exception {
        // Accepts any chain, and is used only for this one handshake, whose sole purpose is to
        // read the certificate the server presents.
        X509TrustManager anyCertificate = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { anyCertificate }, null);
        Certificate certificate;
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.server.port())) {
            // The first peer certificate is the server's own certificate; the rest of the chain,
            // if any, follows it.
            certificate = socket.getSession().getPeerCertificates()[0];
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty store; a KeyStore must be loaded before
        // entries can be set.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        File store = new File(server.root(), ".trusted.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "trusted".toCharArray());
        }
        // The JDK's default trust manager takes its store, password and type from these three
        // properties.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Taps the song, chooses to stream it and returns the intent that opens the player screen. */
    private Intent streamTheSong() {
        // The shadow player can prepare only a data source that has media info registered, here a
        // 60000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen.openShare("Documents");
        screen.tap("song.mp3");
        assertEquals("Would you like to stream this file or download it?", app.dialogMessage().toString());
        // The positive button chooses streaming.
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Under Robolectric the started activity is only recorded, not launched, so the intent is
        // taken from the shadow and launched by open.
        Intent stream = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaStreamingActivity.class.getName(), stream.getComponent().getClassName());
        return stream;
    }

    private String address() {
        // Must be the exact URL the app gives the player, or the shadow finds no media info for it
        // and the source-URI check fails.
        return "https://" + server.address() + "/files/1/song.mp3";
    }

    /** Opens the player screen and, with the main looper still, gives it its surface. */
    private static ActivityController<MediaStreamingActivity> open(Intent stream) {
        // setup runs create, start and resume; idling the main looper then runs whatever those
        // steps posted.
        ActivityController<MediaStreamingActivity> controller = Robolectric.buildActivity(MediaStreamingActivity.class, stream).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.stream_media_screen_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so each registered callback is told
        // directly, as a real surface would tell it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return controller;
    }

    @Test
    public void anAudioFileStreamsAndPlaysWithItsControls() throws Exception {
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        ActivityController<MediaStreamingActivity> controller = open(streamTheSong());
        MediaStreamingActivity activity = controller.get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.stream_media_screen_view);
        // The player is made and started off the test thread, so the test polls until it plays.
        app.waitUntil("playback", () -> player != null && player.isPlaying());

        assertEquals(address(), shadowOf(player).getSourceUri().toString());
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.stream_media_screen_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_media_screen_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_media_screen_audio_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_media_screen_controls).getVisibility());

        // The player tells an audio file's picture size as 0 x 0; the surface keeps its width, and
        // a tap on it still shows the controls.
        int width = surface.getLayoutParams().width;
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener")).onVideoSizeChanged(player, 0, 0);
        assertEquals(width, surface.getLayoutParams().width);

        activity.findViewById(R.id.stream_media_screen_play).performClick();
        // The play button toggles, so a tap during playback pauses the player.
        assertTrue(!player.isPlaying());
        controller.pause();
        // Pausing the screen makes it finish itself.
        assertTrue(activity.isFinishing());
        // Stopping and destroying runs the screen's teardown before the next test.
        controller.stop().destroy();
    }

    @Test
    public void leavingThePlayerScreenBeforePlaybackStartsReleasesThePlayerUnplayed() throws Exception {
        Intent stream = streamTheSong();

        // Left once the player is prepared, before the start it posted has run.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        ActivityController<MediaStreamingActivity> controller = open(stream);
        // At this point the start is queued on the still main looper, so the pause comes before
        // it; idling then runs the start after the pause, and the player must already be released
        // (END).
        awaitThePostedStart();
        controller.pause();
        app.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        controller.stop().destroy();

        // Left while the player is still being made.
        CountDownLatch left = new CountDownLatch(1);
        // Blocks the player-making thread inside the create listener until the latch opens, so the
        // screen is paused and idled while the player is still unfinished.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        controller = open(stream);
        controller.pause();
        app.idle();
        // Lets the player-making thread go on only after the pause has been handled.
        left.countDown();
        awaitThePostedStart();
        app.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        controller.stop().destroy();
    }

    /** Waits, with the main looper still, until the player's thread has prepared it and posted its start. */
    private void awaitThePostedStart() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Keeps waiting while there is no player, it is not yet PREPARED, or the main looper has
        // nothing queued, since the posted start shows up as queued work. After 20 s the assertion
        // fails.
        while (player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.PREPARED || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("the player's posted start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
