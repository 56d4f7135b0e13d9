package it.minnow.foldr.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.LoginConfiguration;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.shares.ListSharesFragment;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts it through its launcher intent and signs in through its
 * own screens. Network replies come back on other threads and are posted to the main looper,
 * which Robolectric keeps paused, so every wait idles it.
 */
public class AppDriver {
    public final ActivityController<FoldrTabActivity> controller;
    public final FoldrTabActivity activity;
    private final Deque<ActivityController<? extends Activity>> opened = new ArrayDeque<>();

    private AppDriver(ActivityController<FoldrTabActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Closes the app's main screen and starts it again through the launcher, in the same process. */
    public AppDriver restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    /** Opens the screen the app has just asked to start from the screen on top, which goes to the background. */
    public <A extends Activity> A openStartedActivity(Class<A> type) {
        ActivityController<? extends Activity> under = opened.isEmpty() ? controller : opened.peek();
        Intent intent = shadowOf(under.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        under.pause();
        ActivityController<A> started = Robolectric.buildActivity(type, intent).setup();
        under.stop();
        opened.push(started);
        idle();
        return started.get();
    }

    /** Leaves the screen opened last (as Back does) for the one under it. */
    public void closeStartedActivity() {
        ActivityController<? extends Activity> closing = opened.pop();
        ActivityController<? extends Activity> under = opened.isEmpty() ? controller : opened.peek();
        closing.pause();
        under.restart().resume();
        closing.stop().destroy();
        idle();
    }

    /** Starts the app the way the launcher does: FoldrApplication, then FoldrTabActivity. */
    public static AppDriver launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppDriver app = new AppDriver(Robolectric.buildActivity(FoldrTabActivity.class, launch).setup());
        app.idle();
        return app;
    }

    /**
     * Starts the app, picks Personal, adds the server's alice account through the server address
     * screen, the certificate prompt and the web sign-in page, and waits for the shares list.
     */
    public static AppDriver signInAsAlice(ServerRule server) throws Exception {
        AppDriver app = launch();
        app.clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Personal
        app.addAccount(server.address(), "alice", "alice-pass");
        app.waitUntil("the shares list", () -> app.currentFragment() instanceof ListSharesFragment);
        return app;
    }

    /** From the server address screen: types the address, accepts the certificate and signs in on the web page. */
    public void addAccount(String address, String username, String password) throws Exception {
        enterServerAddress(address);
        waitUntil("the web sign-in screen", () -> shown(R.id.foldr_web_sign_in_screen_webview));
        finishWebPage(signInOnWebPage(username, password));
    }

    /** On the server address screen: types the address, taps Continue and accepts the certificate prompt. */
    public void enterServerAddress(String address) {
        waitUntil("the server address screen", () -> shown(R.id.foldr_signin_address_edit_text));
        type(R.id.foldr_signin_address_edit_text, address);
        click(R.id.foldr_signin_address_submit_button);
        waitUntil("the certificate prompt", () -> dialogShowing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Plays the browser on the web sign-in page the WebView was asked to load: posts the user name
     * and password there and returns the page the server sends the browser to.
     */
    public String signInOnWebPage(String username, String password) throws Exception {
        WebView webView = view(R.id.foldr_web_sign_in_screen_webview);
        HttpUrl page = HttpUrl.parse(shadowOf(webView).getLastLoadedUrl());
        FormBody.Builder form = new FormBody.Builder().add("username", username).add("password", password);
        for (String name : page.queryParameterNames()) {
            if (name.startsWith("device_")) form.add(name, page.queryParameter(name));
        }
        return browse(new Request.Builder().url(page.newBuilder().query(null).build()).post(form.build()).build());
    }

    /** Fetches a page as the WebView would, without following redirects; returns where it leads, or the page's text. */
    public static String browse(Request request) throws Exception {
        try (Response response = browser().newCall(request).execute()) {
            return response.isRedirect() ? response.header("Location") : response.body().string();
        }
    }

    /** Hands a finished page load to the web sign-in screen's WebViewClient. */
    public void finishWebPage(String url) {
        WebView webView = view(R.id.foldr_web_sign_in_screen_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
        idle();
    }

    private static OkHttpClient browser() throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { trustAll }, null);
        return new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trustAll)
                .hostnameVerifier((host, session) -> true).followRedirects(false).followSslRedirects(false).build();
    }

    /** The accounts as stored in the preferences. */
    public java.util.List<FoldrLogin> storedAccounts() {
        return LoginConfiguration.loadLogins(activity);
    }

    // ---- screen helpers ----

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for at most 20 seconds. The looper's clock
     * moves on with the time waited, so the app's delayed posts run as they would on a device.
     */
    public void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; screen: " + currentFragment() + ", dialog: " + dialogMessage());
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screen on top: the main one, or the one it opened last. */
    public Activity top() {
        return opened.isEmpty() ? activity : opened.peek().get();
    }

    /** Whether the screen on top shows the view. */
    public boolean shown(int id) {
        View view = view(id);
        return view != null && view.isShown();
    }

    /** The fragment on top of the selected tab's stack. */
    public Fragment currentFragment() {
        return activity.getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    public <V extends android.view.View> V view(int id) {
        return (V) top().findViewById(id);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    public void click(int id) {
        assertTrue("view is shown", view(id).isShown());
        view(id).performClick();
        idle();
    }

    /** Long-presses the view showing this text (a list row, or a view that takes long presses). */
    public void longTapText(String text) {
        for (View v = viewWithText(text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            if (v.isLongClickable()) {
                v.performLongClick();
                idle();
                return;
            }
        }
        fail("Nothing to long-press on: " + text);
    }

    /** Taps the view showing this text (a button, a list row, a menu item), in the dialog on screen or else the screen on top. */
    public void tapText(String text) {
        View view = viewWithText(text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        fail("Nothing to tap on: " + text);
    }

    /** The view showing this text, in the dialog on screen or else the screen on top. */
    private View viewWithText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
        if (found == null) found = findText(top().getWindow().getDecorView(), text);
        if (found == null) fail("No view shows: " + text);
        return found;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The message of the dialog on screen, or null. */
    public String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        CharSequence message = dialog instanceof AlertDialog && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage() : null;
        return message == null ? null : message.toString();
    }

    /** Waits until a dialog with this message is on screen. */
    public void waitForDialog(String message) {
        waitUntil("a dialog saying: " + message, () -> message.equals(dialogMessage()));
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen. */
    public void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        Button button = ((AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }
}
