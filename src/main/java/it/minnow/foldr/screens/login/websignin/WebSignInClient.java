/*
 * WebViewClient for web sign-in that passes page, error and SSL events on to a listener and sends
 * new-window requests to an external browser. The constructor installs a WebChromeClient whose
 * onCreateWindow takes the link from the last hit test and hands it to the listener.
 * initialiseClient prepares a WebView beforehand: it turns on JavaScript and multiple windows,
 * sets a custom user agent, and clears all cookies and the cache. When sign-in completes, the
 * listener is dropped and a static flag records whether sign-in answered an auth challenge;
 * reading that flag resets it.
 */
package it.minnow.foldr.screens.login.websignin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WebSignInClient extends WebViewClient {

    public interface WebSigninInterface {
        void onOpenInExternalBrowser(WebSignInClient client, Uri uri);
        void onPageStarted(WebSignInClient client, String url);
        void onPageFinished(WebSignInClient client, String url);
        void onReceivedHttpError(WebSignInClient client, WebResourceResponse errorResponse);
        void onReceivedSslError(WebSignInClient client, SslErrorHandler handler, SslError error);
        void onReceivedError(WebSignInClient client, WebResourceError error);
    }

    /**
     * Shared by all instances. It is set on sign-in completion and cleared by its getter, so each
     * success is reported once.
     */
    private static boolean successfullySatisfiedAuthChallenge;

    /**
     * Null after completion; every callback checks it before passing the event on.
     */
    private WebSigninInterface listener;

    WebSignInClient(final WebSigninInterface listener, WebView webView) {
        this.listener = listener;

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false refuses to open a new window inside this WebView; the link is
                // passed out instead. Any exception is logged and swallowed, so the request still
                // returns false.
                try {
                    WebView.HitTestResult result = view.getHitTestResult();
                    Uri uri = Uri.parse(result.getExtra());
                    if (listener != null) {
                        listener.onOpenInExternalBrowser(WebSignInClient.this, uri);
                    }
                } catch (Exception e) {
                    Logger.e("Foldr", "WebSignIn: Failed to open browser for uri. Reason: " + e.getLocalizedMessage());
                }
                return false;
            }

        });
    }

    void signInCompletedWithTriggeredByAuthChallenge(boolean triggeredByAuthChallenge) {
        // With the listener cleared first, page events still coming from the WebView reach nobody.
        listener = null;
        setSuccessfullySatisfiedAuthChallenge(triggeredByAuthChallenge);
    }

    // WebViewClient

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        if (listener != null) {
            listener.onPageStarted(this, url);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (listener != null) {
            listener.onPageFinished(this, url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        if (listener != null) {
            listener.onReceivedError(this, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        if (listener != null) {
            listener.onReceivedHttpError(this, errorResponse);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // With a listener, the decision on the handler is left to it. Without one, the base class
        // handles the error, which cancels the load.
        if (listener != null) {
            listener.onReceivedSslError(this, handler, error);
        } else {
            super.onReceivedSslError(webView, handler, error);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    static boolean initialiseClient(Context context, WebView webView) {

        try {
            // Configure WebView

            WebSettings webSettings = webView.getSettings();
            if (webSettings != null) {
                // Needed for onCreateWindow above to be called for links that open new windows.
                webSettings.setSupportMultipleWindows(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUserAgentString(Configuration.getWebSignInUserAgentString(context));
            }

            // Remove cookies

            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies with a callback exists only from Lollipop on; older releases use
            // the deprecated call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        Logger.d("Foldr", "Cleared cookies");
                    }
                });
            } else {
                //noinspection deprecation
                cookieManager.removeAllCookie();
            }

            // Passing true also removes disk-cached files, so nothing from an earlier session is
            // served from cache.
            webView.clearCache(true);

            return true;
        } catch (Exception e) {
            Logger.w("Foldr", "WebSignIn: Failed to clear client. Error=" + e.getLocalizedMessage());
            // False tells the caller the WebView may still hold earlier settings, cookies or
            // cache.
            return false;
        }
    }

    public static void setSuccessfullySatisfiedAuthChallenge(boolean successfullySatisfiedAuthChallenge) {
        WebSignInClient.successfullySatisfiedAuthChallenge = successfullySatisfiedAuthChallenge;
    }

    public static boolean getSuccessfullySatisfiedAuthChallenge() {
        // Read-and-clear: after the flag is set to true, the first call returns true and the next
        // one returns false.
        boolean result = successfullySatisfiedAuthChallenge;
        successfullySatisfiedAuthChallenge = false;
        return result;
    }

}
