package it.minnow.foldr.screens.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrGoogleSuiteLinkInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrGoogleSuiteLink;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.NetUtils;
import it.minnow.foldr.utils.ViewUtils;

public class PreviewWebFragment extends PreviewFragment {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView backTextView;
    private TextView forwardTextView;

    private boolean showToolbar;
    private boolean allowUpdateTitle;
    private boolean isGoogleSuiteFile;

    /**
     * Both colours stay white until onAttach loads them from resources, so disabled controls only
     * look grey after attachment.
     */
    private int enabledControlColour = Color.WHITE;
    private int disabledControlColour = Color.WHITE;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so these colours are ready when updateControls(true)
        // first greys out the buttons.
        enabledControlColour = activity.getResources().getColor(R.color.white);
        disabledControlColour = activity.getResources().getColor(R.color.grey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // tabActivity stays null when the host is not a FoldrTabActivity, and it is passed on to
        // extractArguments either way.
        FoldrTabActivity tabActivity = null;
        Activity activity = getActivity();
        if (activity instanceof FoldrTabActivity)
            tabActivity = (FoldrTabActivity)activity;

        // This must run before the load decision further down, because it sets isGoogleSuiteFile
        // and may fill previewUrl from previewFile.
        extractArguments(tabActivity, getArguments());

        View rootView = inflater.inflate(R.layout.preview_web, container, false);

        setupWebView(rootView);

        ViewUtils.setVisibility(rootView, R.id.preview_web_toolbar, showToolbar);

        progressBar = rootView.findViewById(R.id.preview_web_progress);

        backTextView = ViewUtils.iconifyResource(rootView, R.id.preview_web_back);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        forwardTextView = ViewUtils.iconifyResource(rootView, R.id.preview_web_forward);
        forwardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        TextView refreshTextView = ViewUtils.iconifyResource(rootView, R.id.preview_web_refresh);
        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        // A Google Suite file loads asynchronously once its link arrives; otherwise the URL loads
        // at once, and with no URL at all the WebView stays blank.
        if (isGoogleSuiteFile)
            loadGoogleSuiteFileLink();
        else if (previewUrl != null)
            webView.loadUrl(previewUrl);

        // Passing true disables both back and forward until the first page finishes and the client
        // refreshes them.
        updateControls(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only Google Suite previews change the inherited menu: download is hidden and disabled,
        // and open is forced visible and enabled.
        if (isGoogleSuiteFile) {
            if (menuOptionDownload != null) {
                menuOptionDownload.setVisible(false);
                menuOptionDownload.setEnabled(false);
            }

            if (menuOptionOpen != null) {
                menuOptionOpen.setVisible(true);
                menuOptionOpen.setEnabled(true);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View rootView) {
        // setWebContentsDebuggingEnabled exists only from KitKat on, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        webView = rootView.findViewById(R.id.preview_web_webview);
        webView.setWebViewClient(new PreviewWebViewClient());

        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateActionBarShowHomeAsUp(true);
        setMainMenuItemIsVisible(false);
    }

    @Override
    void extractArguments(FoldrTabActivity activity, Bundle bundle) {
        super.extractArguments(activity, bundle);

        // Without a bundle, the toolbar, title-update and Google Suite flags all keep their
        // default of false.
        if (bundle != null) {
            showToolbar = bundle.getBoolean("toolbar");
            allowUpdateTitle = bundle.getBoolean("allow_update_title");
            isGoogleSuiteFile = bundle.getBoolean("is_google_suite_file");

            String name = bundle.getString("name");
            if (name != null)
                setTitle(name);

            // An explicit URL wins; a local file gets a content URI through the app's FileProvider
            // authority, so the WebView can read it.
            if (previewUrl == null && previewFile != null) {
                previewUrl = FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", previewFile).toString();
            }
        }
        Logger.d("Foldr", "Preview URL: "+previewUrl);
    }

    /**
     * A true hasLoadStarted disables both buttons whatever the history holds; false enables each
     * one only if the WebView history allows that direction. For example, after the very first
     * page finishes, canGoBack() is false, so back stays grey. The title follows the page only
     * when allowUpdateTitle is set and the page has a title.
     */
    private void updateControls(boolean hasLoadStarted) {
        if (hasLoadStarted || !webView.canGoBack()) {
            backTextView.setEnabled(false);
            backTextView.setTextColor(disabledControlColour);
        } else {
            backTextView.setEnabled(true);
            backTextView.setTextColor(enabledControlColour);
        }

        if (hasLoadStarted || !webView.canGoForward()) {
            forwardTextView.setEnabled(false);
            forwardTextView.setTextColor(disabledControlColour);
        } else {
            forwardTextView.setEnabled(true);
            forwardTextView.setTextColor(enabledControlColour);
        }

        if (allowUpdateTitle) {
            String title = webView.getTitle();
            if (title != null)
                setTitle(title);
        }
    }
    private class PreviewWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
            updateControls(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // previewUrl follows the last finished page, so it reflects where the user navigated
            // rather than the starting URL.
            previewUrl = url;
            progressBar.setVisibility(View.GONE);
            updateControls(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // There is the intent:// URL scheme that opens (amongst other things) Android Apps
            if (url.startsWith("intent://")) {
                launchIntentUrl(url);
                return true;
            }
            // Otherwise load the URL
            webView.loadUrl(url);

            // Returning true after calling loadUrl keeps every ordinary link in this WebView
            // instead of letting the system pick a browser.
            return true;
        }

        private void launchIntentUrl(String url) {
            try {
                Context context = getActivity();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent != null) {
                    // The browsable category, together with the cleared component and selector,
                    // means the intent resolves only through its action, data and categories,
                    // never through a class named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    // Loading stops before handing off, so the WebView does not also try to show
                    // the intent URL.
                    webView.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    // With MATCH_DEFAULT_ONLY, resolveActivity returns null when no activity
                    // accepts the intent as a default handler.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    if(info != null) {
                        safelyStartActivity(intent);
                        return;
                    }

                    // No app can handle the intent, so fall back to the browser if a fallback URL is given
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    // With no handling app and no browser_fallback_url extra, the tap does nothing
                    // beyond stopping the load.
                    if (fallbackUrl != null)
                        NetUtils.openInBrowser(getActivity(), Uri.parse(fallbackUrl));
                }
            } catch (Exception e) {
                Logger.e("Foldr", "PreviewWebFragment:: Can't parse url intent: " + url, e);
            }
        }
    }

    /**
     * Shows the progress bar before the network call; on success the fetched URL is loaded and the
     * page client hides the bar when loading finishes. previewMimeType is cleared because the
     * result is a web page rather than the file's own type. A synchronous throw is treated the
     * same as an error callback.
     */
    private void loadGoogleSuiteFileLink() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            FastClient.retrieveGoogleSuiteLinkForFile(getActivity(), previewFoldrFile, new FoldrGoogleSuiteLinkInterface() {

                @Override
                public void onSuccess(FoldrGoogleSuiteLink result) {
                    previewUrl = result.getUrl();
                    previewMimeType = null;
                    webView.loadUrl(previewUrl);
                }

                @Override
                public void onError(int statusCode, Exception e) {
                    Logger.e("Foldr", "Failed to retrieve google file link: ", e);
                    showWebError(R.string.ERROR_GENERIC);
                }
            });
        } catch (Exception e) {
            Logger.e("Foldr", "Failed to retrieve google file link: ", e);
            showWebError(R.string.ERROR_GENERIC);
        }
    }

    /**
     * Does nothing once the fragment has lost its activity. Otherwise it hides the spinner, shows
     * the localised message and, inside a FoldrTabActivity, pops this fragment so the user is not
     * left on an empty preview.
     */
    private void showWebError(int localisationID) {
        Activity activity = getActivity();
        if (activity != null) {
            progressBar.setVisibility(View.GONE);
            showError(activity.getString(localisationID));
            if (activity instanceof FoldrTabActivity) {
                FoldrTabActivity tabActivity = (FoldrTabActivity) activity;
                tabActivity.popFragment();
            }
        }
    }

}
