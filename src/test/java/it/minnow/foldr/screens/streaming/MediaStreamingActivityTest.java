package it.minnow.foldr.screens.streaming;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
    private MediaPlayer player;

    @Before
    public void signInToATrustedServer() throws Exception {
        FolderScreen.write(new File(server.root(), "Documents/song.mp3"), "ID3 not really music");
        trustTheServersCertificate();
        FolderScreen.forgetEarlierTests();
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
        System.clearProperty("javax.net.ssl.trustStore");
    }

    /** The device trusts the server's certificate, as the system's trusted CAs would. */
    private void trustTheServersCertificate() throws Exception {
        X509TrustManager anyCertificate = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { anyCertificate }, null);
        Certificate certificate;
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.server.port())) {
            certificate = socket.getSession().getPeerCertificates()[0];
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        File store = new File(server.root(), ".trusted.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "trusted".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Test
    public void anAudioFileStreamsAndPlaysWithItsControls() throws Exception {
        String address = "https://" + server.address() + "/files/1/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);

        screen.openShare("Documents");
        screen.tap("song.mp3");
        assertEquals("Would you like to stream this file or download it?", app.dialogMessage().toString());
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent stream = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaStreamingActivity.class.getName(), stream.getComponent().getClassName());

        ActivityController<MediaStreamingActivity> controller = Robolectric.buildActivity(MediaStreamingActivity.class, stream).setup();
        MediaStreamingActivity activity = controller.get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.stream_media_screen_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        app.waitUntil("playback", () -> player != null && player.isPlaying());

        assertEquals(address, shadowOf(player).getSourceUri().toString());
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.stream_media_screen_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_media_screen_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_media_screen_audio_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_media_screen_controls).getVisibility());

        activity.findViewById(R.id.stream_media_screen_play).performClick();
        assertTrue(!player.isPlaying());
        controller.pause();
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
    }
}
