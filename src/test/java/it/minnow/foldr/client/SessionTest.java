package it.minnow.foldr.client;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.androidnetworking.error.ANError;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import it.minnow.foldr.configuration.LoginConfiguration;
import it.minnow.foldr.exceptions.FoldrInvalidCredentialsException;
import it.minnow.foldr.exceptions.FoldrTimeoutException;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrSharesInterface;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.managers.AccountManager;
import it.minnow.foldr.managers.CertificateManager;
import it.minnow.foldr.managers.LoginManager;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.testing.ServerRule;
import it.minnow.foldr.utils.CryptUtils;
import okhttp3.Request;
import stubserver.FileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session machinery (headers, signing, token refresh and retry) against the stand-in server, through LoginManager and FastClient. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Personal mode; the install keeps one device id, as on a device (RequestSigner holds it for the whole process). */
    @Before
    public void personalMode() {
        AppMode.setAppMode(context, AppMode.PERSONAL);
        context.getSharedPreferences("FoldrPreferences", 0).edit().putString("PREF_DEVICE_UUID", "0b9d8a52-6f6e-4c1b-9d1a-3c2f4e5a6b7c").commit();
    }

    @Test
    public void signInListsTheSharesAndAFolder() throws Exception {
        assertTrue(signIn("alice", "alice-pass") instanceof FoldrUserProfile);

        FoldrLogin stored = AccountManager.getDefaultLogin(context);
        assertEquals("alice", stored.getUsername());
        assertNull(stored.getPassword());
        ArrayList<FoldrShare> shares = shares();
        assertEquals("Documents", shares.get(0).getName());
        assertEquals("Pictures", shares.get(1).getName());
        new File(serverRule.root(), "Documents/Reports").mkdir();
        ArrayList<String> names = new ArrayList<>();
        for (FoldrFile file : folder(shares.get(0), "")) {
            names.add(file.getName());
        }
        assertTrue(names.toString(), names.contains("Reports") && names.contains("notes.txt"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
        signIn("alice", "alice-pass");
        String token = AccountManager.getDefaultLogin(context).getAuthToken();

        serverRule.server.expireAccessTokens();

        assertEquals(2, shares().size());
        String refreshed = LoginConfiguration.loadLogins(context).get(0).getAuthToken();
        assertNotEquals(token, refreshed);
        assertEquals(refreshed, AccountManager.getDefaultLogin(context).getAuthToken());
    }

    /** Unlinking the email after the access token expired: the token is refreshed and the email unlinked, not reported unlinked while still linked. */
    @Test
    public void aDeleteAfterTheTokenExpiredIsRetried() throws Exception {
        signIn("alice", "alice-pass");
        serverRule.server.expireAccessTokens();

        final AtomicReference<Object> result = new AtomicReference<>();
        FastClient.deletePersonalDetail(context, true, new FoldrOperationInterface() {
            public void onSuccess() { result.set(true); }
            public void onError(int status, Exception error) { result.set(error != null ? error : status); }
        });
        assertEquals(true, await(result));
        assertNull(((FoldrUserProfile) signIn("alice", "alice-pass")).getEmail());
    }

    /** On a device set to a language written with other digits (Arabic, Egypt), signed requests still go out and verify. */
    @Test
    public void signedRequestsWorkInALanguageWithOtherDigits() throws Exception {
        signIn("alice", "alice-pass");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals(2, shares().size());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A ping for a server the user allowed leaves the cached client as it was built, so the allowing client asked for next reaches that server. */
    @Test
    public void aPingLeavesTheCachedClientAsBuilt() throws Exception {
        FastHttpClient.OKHttpClient(context, false);
        FastHttpClient.PingClient(context, true);
        Request login = new Request.Builder().url("https://" + serverRule.address() + "/login").build();
        FastHttpClient.OKHttpClient(context, true).newCall(login).execute().close();
    }

    /** A timeout whose exception carries no inner cause is still reported as a timeout. */
    @Test
    public void aTimeoutWithoutAnInnerCauseIsATimeout() {
        ANError error = new ANError(0, null, "connectionError", new SocketTimeoutException("timeout"));
        assertTrue(ClientUtils.mapToException(false, error) instanceof FoldrTimeoutException);
    }

    @Test
    public void aWrongPasswordGivesInvalidCredentials() throws Exception {
        Object result = signIn("alice", "wrong");
        assertTrue(String.valueOf(result), result instanceof FoldrInvalidCredentialsException);
    }

    /** Back to an account on another server, as the account list does: its requests are signed with its own key, not the other server's. */
    @Test
    public void switchingBackToAnAccountSignsWithItsOwnKey() throws Exception {
        FileServer other = FileServer.start(serverRule.root(), 0);
        try {
            signIn("alice", "alice-pass");
            FoldrLogin first = AccountManager.getDefaultLogin(context);
            signIn(other.address(), "alice", "alice-pass");

            AccountManager.switchDefaultLogin(context, first);
            Object result = signIn(AccountManager.getDefaultLogin(context));

            assertTrue(String.valueOf(result), result instanceof FoldrUserProfile);
            assertEquals(2, shares().size());
        } finally {
            other.stop();
        }
    }

    /** A token's payload is base64url, as in any JWT: the name "Zoë" in it encodes with an underscore. */
    @Test
    public void aTokenWithUrlSafeCharactersIsRead() {
        String payload = "eyJzdWIiOiJhbGljZSIsImlzcyI6Imh0dHBzOi8vbG9jYWxob3N0Ojg0NDMiLCJuYW1lIjoiWm_DqyJ9";
        assertEquals("alice", CryptUtils.decodeAuthToken("eyJhbGciOiJIUzI1NiJ9." + payload + ".c2ln").optString("sub"));
    }

    private Object signIn(String username, String password) throws Exception {
        return signIn(serverRule.server.address(), username, password);
    }

    /** As the sign-in forms do: the typed server, user and password, the certificate accepted through CertificateManager. */
    private Object signIn(String server, String username, String password) throws Exception {
        FoldrLogin login = new FoldrLogin();
        login.setServer(server);
        login.setUsername(username);
        login.setPassword(password);
        CertificateManager.AllowServer(server);
        return signIn(login);
    }

    /** LoginManager.login, as the sign-in screens call it, with the certificate flag they set from CertificateManager. */
    private Object signIn(FoldrLogin login) throws Exception {
        login.setAllowInsecureCertificate(CertificateManager.IsServerAddressAllowed(context, login.getServer()));
        final AtomicReference<Object> result = new AtomicReference<>();
        LoginManager.login(context, login, new LoginManagerInterface() {
            public void onAuthenticating() { }
            public void onFetchingUserDetails() { }
            public void onSuccess(FoldrUserProfile profile) { result.set(profile); }
            public void onError(int status, Exception error) { result.set(error != null ? error : status); }
        });
        return await(result);
    }

    private ArrayList<FoldrShare> shares() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        FastClient.getShares(context, new FoldrSharesInterface() {
            public void onSuccess(ArrayList<FoldrShare> shares) { result.set(shares); }
            public void onError(int status, Exception error) { result.set(error); }
        });
        return list(result);
    }

    private ArrayList<FoldrFile> folder(FoldrShare share, String path) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        FastClient.getMetadataForDirectoryPath(context, share, path, new FoldrFilesInterface() {
            public void onSuccess(ArrayList<FoldrFile> files) { result.set(files); }
            public void onError(int status, Exception error) { result.set(error); }
        });
        return list(result);
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> list(AtomicReference<Object> result) throws Exception {
        Object value = await(result);
        if (value instanceof Exception) {
            throw (Exception) value;
        }
        return (ArrayList<T>) value;
    }

    /** Replies come on OkHttp's threads; the main looper is idled meanwhile for anything posted to it. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no reply", result.get());
        return result.get();
    }
}
