/*
 * Shared base for the app's fragments, covering three jobs: routing errors, displaying files and
 * driving navigation through the hosting activity. showError sends two-factor exceptions into the
 * 2FA flows, sends expired, revoked or invalid-credential errors to a re-login prompt, and shows
 * anything else in a dialog. displayFile picks a preview by MIME type and file checks; each
 * preview builds a bundle with createPreviewBundle and pushes a fragment through addFragment, or
 * falls back to openWithExternalViewer and then sendToExternalViewer when the host is not
 * FoldrTabActivity. The navigation helpers cast getActivity() to FoldrBaseActivity, so the host
 * must be one of those, and busyDialog is the only state the methods share.
 */
package it.minnow.foldr.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.ReachabilityClient;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FANotSupportedException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrBaseException;
import it.minnow.foldr.exceptions.FoldrInvalidCredentialsException;
import it.minnow.foldr.exceptions.FoldrRefreshTokenExpired;
import it.minnow.foldr.exceptions.FoldrRevokedException;
import it.minnow.foldr.interfaces.FoldrFragmentInterface;
import it.minnow.foldr.interfaces.FoldrSignInMechanismsInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrSignInMechanisms;
import it.minnow.foldr.models.FoldrWeblink;
import it.minnow.foldr.screens.login.legacy.LegacySignInFragment;
import it.minnow.foldr.screens.login.legacy.Login2FAChallengeFragment;
import it.minnow.foldr.screens.login.legacy.Login2FARequiredFragment;
import it.minnow.foldr.screens.login.websignin.WebSignInFragment;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.preview.PreviewImageFragment;
import it.minnow.foldr.screens.preview.PreviewPdfFragment;
import it.minnow.foldr.screens.preview.PreviewWebFragment;
import it.minnow.foldr.screens.streaming.MediaStreamingActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.FileTypeUtils;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.NetUtils;

import java.io.File;

public class FoldrBaseFragment extends Fragment implements FoldrFragmentInterface {

    /**
     * Called when a 2FA flow cannot go on, either in shared app mode or when the provider does not
     * support legacy 2FA; it receives the error that has already been shown in a dialog.
     */
    public interface TwoFactorSupportedInterface {
        void twofactorChallengeIsNotSupported(FoldrBaseException exception);
    }

    /**
     * Holds only the most recently shown progress dialog; dismissBusyProgressDialog acts on this
     * reference and does nothing before a dialog has ever been shown.
     */
    private ProgressDialog busyDialog;

    /**
     * The base tab callbacks only log the concrete class name; subclasses override them to react
     * when their tab changes.
     */
    @Override
    public void onTabUnselected() {
        Logger.d("Foldr", this.getClass().getName()+" Removed from view");
    }

    @Override
    public void onTabSelected() {
        Logger.d("Foldr", this.getClass().getName()+" Added to view");
    }

    /**
     * The base version only logs the flag; subclasses that hold adapters override it.
     */
    public void refreshAdapter(boolean noServer) {
        Logger.d("Foldr", "Base Refresh Adapter: My Device="+noServer);
    }

    /**
     * Both checks are needed because the fragment may be detached (getActivity() is null) or the
     * activity may have no action bar.
     */
    protected void updateActionBarShowHomeAsUp(boolean isVisible) {
        Activity a = getActivity();
        if (a != null) {
            ActionBar actionBar = a.getActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isVisible);
        }
    }

    protected void setTitle(int titleResourceId) {
        Activity a = getActivity();
        if (a != null) a.setTitle(titleResourceId);
    }

    protected void setTitle(String title) {
        Activity a = getActivity();
        if (a != null) a.setTitle(title);
    }

    protected void dismissKeyboard() {
        DialogUtils.dismissKeyboard(getActivity(), getView());
    }

    /**
     * Returns null while the fragment is detached, so callers must check the result before use.
     */
    protected ClipboardManager getClipboardManager() {
        Activity a = getActivity();
        return (a == null) ? null : (ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    protected ContentResolver getContentResolver() {
        Activity a = getActivity();
        return (a == null) ? null : a.getContentResolver();
    }

    /**
     * The instanceof checks run in order and the first match wins, and any exception that matches
     * none of them is shown unchanged through DialogUtils.
     */
    protected void showError(Exception fe) {
        // Handle specialized exceptions
        if (fe instanceof Foldr2FARequiredException) {
            // Uses the login details kept by FastClient; the callback only logs, because
            // setupTwoFactorAuthentication has already shown the error dialog before it calls
            // back.
            setupTwoFactorAuthentication(FastClient.getLoginDetails(), (Foldr2FARequiredException)fe, new TwoFactorSupportedInterface() {

                @Override
                public void twofactorChallengeIsNotSupported(FoldrBaseException exception) {
                    Logger.w("Foldr", "BaseFragment: Cannot setup 2FA");
                }

            });
        }
        else if (fe instanceof Foldr2FAChallengeException) {
            resolveTwoFactorChallenge(FastClient.getLoginDetails(), (Foldr2FAChallengeException)fe, new TwoFactorSupportedInterface() {

                @Override
                public void twofactorChallengeIsNotSupported(FoldrBaseException exception) {
                    Logger.w("Foldr", "BaseFragment: Cannot resolve 2FA challenge");
                }

            });
        }
        // if refresh token expired requires showing the login again
        else if (fe instanceof FoldrRefreshTokenExpired) {
            // An expired refresh token and a revoked account show the same message; only invalid
            // credentials get the password-changed text.
            userRequiredToLoginAgain(R.string.ERROR_DEVICE_ACCESS_REVOKED);
        }
        // if account removed/revoked requires showing the login again
        else if (fe instanceof FoldrRevokedException) {
            userRequiredToLoginAgain(R.string.ERROR_DEVICE_ACCESS_REVOKED);
        }
        // if invalid credentials requires showing the login again
        else if (fe instanceof FoldrInvalidCredentialsException) {
            userRequiredToLoginAgain(R.string.MESSAGE_PASSWORD_CHANGED);
        }
        // or we can display an error just the way it is
        else {
            DialogUtils.showError(getActivity(), fe);
        }
    }

    /**
     * Logs the reason and shows it in an error dialog. When the user taps the button, a
     * FoldrTabActivity host restarts sign-in; with any other host the click does nothing more
     * here.
     */
    private void userRequiredToLoginAgain(int message) {
        Logger.e("Foldr", "User is required to sign-in again. Reason: "+getString(message));
        DialogUtils.showError(getActivity(), getString(message), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity a = getActivity();
                if (a instanceof FoldrTabActivity) {
                    ((FoldrTabActivity)a).userRequiredToSignInAgain();
                }
            }

        });
    }

    protected void showError(String body) {
        DialogUtils.showError(getActivity(), body);
    }

    protected void showError(String title, String body) {
        DialogUtils.showError(getActivity(), title, body, null);
    }

    /**
     * Calls getActivity() without a null check, so it must only be called while attached. The
     * dialog can be cancelled with back, and the listener, when given, runs on that cancel.
     */
    protected void showBusyProgressDialog(DialogInterface.OnCancelListener listener) {
        busyDialog = new ProgressDialog(getActivity());
        busyDialog.setMessage(getActivity().getString(R.string.PLEASE_WAIT));
        busyDialog.setIndeterminate(true);
        busyDialog.setCancelable(true);
        if (listener != null) busyDialog.setOnCancelListener(listener);
        busyDialog.show();
    }

    protected void dismissBusyProgressDialog() {
        if (busyDialog != null) busyDialog.dismiss();
    }

    protected String getAppAbsolutePath() {
        return FileUtils.getAppAbsolutePath(getActivity());
    }

    /**
     * Checks are tried in this order: Google suite MIME type (only when file metadata is present),
     * web shortcut, web content, plain text, PDF, image, and finally an external app through the
     * FileProvider URI. For example, a .zip matches none of the tests and goes to the external
     * viewer. Any exception from a branch, including the null-file case, is logged and sent
     * through showError(Exception).
     */
    protected void displayFile(FoldrShare share, FoldrFile file, File localFile, String mimeType) {
        try {
            // Throwing here sends a null file through the same logging and error-dialog path as
            // every other failure.
            if (localFile == null) throw new Exception("Can't preview a null file!");
            Logger.d("Foldr", "Display file: "+localFile.getName()+", mime-type: "+mimeType);
            // Google suite documents are opened from the remote file: the URL argument is null and
            // the title comes from the FoldrFile name, not the local copy.
            if ((file != null) && FileTypeUtils.isGoogleSuiteMimeType(mimeType)) {
                previewWebContent(share, file, null, file.getName(), mimeType, true, true, true);
            }
            else if (FileTypeUtils.isWebShortcut(localFile, mimeType)) {
                previewWebLink(share, file, localFile, mimeType);
            }
            else if (FileTypeUtils.isWebContent(localFile, mimeType)) {
                previewWebContent(share, file, localFile, mimeType, localFile.getName(), true, true);
            }
            else if (FileTypeUtils.isPlainText(localFile, mimeType)) {
                previewTextFile(share, file, localFile, mimeType);
            }
            else if (FileTypeUtils.isPdfContent(localFile, mimeType)) {
                previewPdfContent(share, file, localFile, mimeType);
            }
            else if (FileTypeUtils.isImageFile(localFile, mimeType)) {
                previewImageFile(share, file, localFile, mimeType);
            }
            else {
                openWithExternalViewer(FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", localFile), mimeType);
            }
        }
        catch (Exception fe) {
            Logger.e("Foldr", "Failed to display file: "+((localFile == null) ? "null" : localFile.getName()), fe);
            showError(fe);
        }
    }

    /**
     * Passes the absolute path and MIME type as extras; share and file are not used. localFile
     * must be non-null, because getAbsolutePath is called on it.
     */
    protected void streamLocalMediaFile(FoldrShare share, FoldrFile file, File localFile, String mimeType) {
        Intent intent = new Intent(getActivity(), MediaStreamingActivity.class);
        intent.putExtra("local_file", localFile.getAbsolutePath());
        intent.putExtra("mime_type", mimeType);
        safelyStartActivity(intent);
    }

    /**
     * The in-app PDF viewer is used only inside FoldrTabActivity; any other host gets the external
     * viewer through the FileProvider URI.
     */
    private void previewPdfContent(final FoldrShare share, final FoldrFile file, final File localFile, final String mimeType) {
        if (getActivity() instanceof FoldrTabActivity) {
            Logger.d("Foldr", "Previewing PDF Content");
            Fragment fragment = new PreviewPdfFragment();
            Bundle bundle = createPreviewBundle(share, file, localFile, mimeType);
            fragment.setArguments(bundle);
            addFragment(fragment);
        }
        else {
            Logger.d("Foldr", "Can't preview pdf-content when activity is not the main FoldrTabActivity.");
            openWithExternalViewer(FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", localFile), mimeType);
        }
    }

    /**
     * Shows text in the web preview with its toolbar and title updates turned off. Any failure,
     * including a failed scratch-file copy, is reported only as the generic error, without the
     * exception.
     */
    private void previewTextFile(final FoldrShare share, final FoldrFile file, File localFile, String mimeType) {
        try {
            // Files without a .txt extension are copied to a scratch file
            // ending in .txt before being shown in the web preview
            File textFile = localFile;
            if (!TextUtils.equals("txt", FileUtils.getFileExtension(localFile.getName()))) {
                // The scratch file is requested under the absolute path plus .txt. For notes.log
                // the requested name is ".../notes.log.txt", while the preview title stays
                // notes.log.
                textFile = FileUtils.createScratchFile(getActivity(), localFile.getAbsolutePath() + ".txt");
                if (textFile == null) throw new Exception("Failed to create scratch file");
                FileUtils.copyFile(localFile, textFile);
            }
            previewWebContent(share, file, textFile, mimeType, localFile.getName(), false, false);
        }
        catch (Exception fe) {
            showError(getActivity().getString(R.string.ERROR_GENERIC));
        }
    }

    /**
     * Parses the shortcut file into a weblink. An invalid link shows the generic error and stops
     * here; a valid one opens its URL in the web preview inside FoldrTabActivity, or in the
     * browser from any other host.
     */
    private void previewWebLink(final FoldrShare share, final FoldrFile file, final File localFile, final String mimeType) {
        FoldrWeblink weblink = new FoldrWeblink(localFile);
        if (!weblink.isValid()) {
            Logger.d("Foldr", "Invalid weblink: "+localFile.getName());
            showError(getActivity().getString(R.string.ERROR_GENERIC));
            return;
        }
        if (getActivity() instanceof FoldrTabActivity) {
            previewWebContent(share, file, weblink.getUrl(), localFile.getName(), mimeType, true, true, false);
        }
        else {
            Logger.d("Foldr", "Can't preview weblink when activity is not the main FoldrTabActivity.");
            NetUtils.openInBrowser(getActivity(), weblink.getUri());
        }
    }

    /**
     * Same host rule as the PDF preview: the in-app image fragment inside FoldrTabActivity, the
     * external viewer otherwise.
     */
    private void previewImageFile(final FoldrShare share, final FoldrFile file, final File localFile, final String mimeType) {
        if (getActivity() instanceof FoldrTabActivity) {
            Fragment fragment = new PreviewImageFragment();
            Bundle bundle = createPreviewBundle(share, file, localFile, mimeType);
            fragment.setArguments(bundle);
            addFragment(fragment);
        }
        else {
            Logger.d("Foldr", "Can't preview image when activity is not the main FoldrTabActivity.");
            openWithExternalViewer(FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", localFile), mimeType);
        }
    }

    /**
     * Local-file variant: the bundle carries the file path, and no "url" or "is_google_suite_file"
     * keys are set.
     */
    private void previewWebContent(final FoldrShare share, final FoldrFile file, final File localFile, final String mimeType, final String title, boolean showToolbar, boolean allowUpdateTitle) {
        if (getActivity() instanceof FoldrTabActivity) {
            Logger.d("Foldr", "Previewing Web Content: " + title);
            Fragment fragment = new PreviewWebFragment();
            Bundle bundle = createPreviewBundle(share, file, localFile, mimeType);
            bundle.putString("name", title);
            bundle.putBoolean("toolbar", showToolbar);
            bundle.putBoolean("allow_update_title", allowUpdateTitle);
            fragment.setArguments(bundle);
            addFragment(fragment);
        }
        else {
            Logger.d("Foldr", "Can't preview web-content when activity is not the main FoldrTabActivity.");
            openWithExternalViewer(FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", localFile), mimeType);
        }
    }

    /**
     * URL variant, called for web shortcuts and Google suite files. Unlike the local-file variant
     * it does not check the host type, so it relies on addFragment. The "path" key is always null
     * here because no local file is passed.
     */
    private void previewWebContent(final FoldrShare share, final FoldrFile file, final String url, final String title, final String mimeType, boolean showToolbar, boolean allowUpdateTitle, boolean isGoogleSuiteFile) {
        Logger.d("Foldr", "Previewing Web Content: " + title);
        Fragment fragment = new PreviewWebFragment();
        Bundle bundle = createPreviewBundle(share, file, null, mimeType);
        bundle.putString("url", url);
        bundle.putString("name", title);
        bundle.putBoolean("toolbar", showToolbar);
        bundle.putBoolean("allow_update_title", allowUpdateTitle);
        bundle.putBoolean("is_google_suite_file", isGoogleSuiteFile);
        fragment.setArguments(bundle);
        addFragment(fragment);
    }

    /**
     * Prefers ACTION_VIEW through a chooser. The grant flags let the chosen app read and write the
     * content URI from the FileProvider. When no activity resolves the intent, it retries with
     * ACTION_SEND.
     */
    protected void openWithExternalViewer(Uri uri, String mimeType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            safelyStartActivity(Intent.createChooser(intent, "Share to..."));
        }
        else {
            sendToExternalViewer(uri, mimeType);
        }
    }

    /**
     * Last fallback: shares the URI as EXTRA_STREAM, and when no app can take it, shows the
     * no-app-installed error instead of starting anything.
     */
    protected void sendToExternalViewer(Uri uri, String mimeType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            safelyStartActivity(Intent.createChooser(intent, "Share to..."));
        }
        else {
            Logger.w("Foldr", "OpenWithExternal: no app found for: '"+uri+"', mimeType: "+mimeType+"'");
            showError(getString(R.string.WHOOPS), getString(R.string.ERROR_NO_APP_INSTALLED));
        }
    }

    /**
     * Catches every exception from startActivity, such as no matching activity, and shows the
     * generic error instead of crashing.
     */
    protected void safelyStartActivity(Intent intent) {
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            showError(getString(R.string.WHOOPS), getString(R.string.ERROR_GENERIC));
        }
    }

    /**
     * Keys read by the preview fragments; "path" is null when there is no local file, as in the
     * URL-based web preview.
     */
    private Bundle createPreviewBundle(FoldrShare share, FoldrFile file, File localFile, String mimeType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("share", share);
        bundle.putParcelable("file", file);
        bundle.putString("path", (localFile == null) ? null : localFile.getAbsolutePath());
        bundle.putString("mime_type", mimeType);
        return bundle;
    }

    /**
     * Shared app mode rejects 2FA at once. Otherwise it fetches the server's sign-in mechanisms
     * asynchronously and, on success, opens web sign-in when the server supports it; if not, it
     * opens the legacy token screen when the provider allows it. loginDetails must be non-null,
     * because it is dereferenced before the request.
     */
    protected void setupTwoFactorAuthentication(final FoldrLogin loginDetails, final Foldr2FARequiredException exception, final TwoFactorSupportedInterface callback) {
        if (AppMode.isAppModeShared(getActivity())) {
            Foldr2FANotSupportedException error = new Foldr2FANotSupportedException(R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE);
            DialogUtils.showError(getActivity(), error);
            if (callback != null) callback.twofactorChallengeIsNotSupported(error);
            return;
        }
        final String serverAddress = loginDetails.getServer();
        final boolean allowInsecure = loginDetails.isAllowInsecureCertificate();
        // Dismissed before the asynchronous request so a spinner is not left over the sign-in
        // screen that follows.
        dismissBusyProgressDialog(); // Just in case the busy dialog is showing
        ReachabilityClient.retrieveSignInMechanisms(getActivity(), serverAddress, allowInsecure, new FoldrSignInMechanismsInterface() {
            @Override
            public void onSuccess(FoldrSignInMechanisms mechanisms) {
                if (mechanisms.isSupportsWebSignIn()) {
                    // The triggeredByAuthChallenge argument is true, so the web sign-in screen is
                    // marked as triggered by an auth challenge.
                    showWebSignIn(loginDetails, false, true, false);
                }
                else {
                    // The exception itself decides whether its provider can use the legacy flow;
                    // when it cannot, the user gets an error and the callback is told.
                    if (!exception.isProviderSupportedForLegacy()) {
                        // Legacy 2FA is not available for this provider
                        Foldr2FANotSupportedException error = new Foldr2FANotSupportedException(R.string.CANCELLED_2FA_BAD_PROVIDER);
                        DialogUtils.showError(getActivity(), error);
                        if (callback != null) callback.twofactorChallengeIsNotSupported(error);
                        return;
                    }
                    // Since the server supports Legacy 2FA we must go and ask the user for the token they received
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("required", exception);
                    Fragment scr = new Login2FARequiredFragment();
                    scr.setArguments(bundle);
                    addFragment(scr);
                }
            }
        });
    }

    /**
     * Same flow as setupTwoFactorAuthentication. The only difference is the legacy path, which
     * pushes the one-time-password challenge screen with the exception under "challenge" instead
     * of "required".
     */
    protected void resolveTwoFactorChallenge(final FoldrLogin loginDetails, final Foldr2FAChallengeException exception, final TwoFactorSupportedInterface callback) {
        if (AppMode.isAppModeShared(getActivity())) {
            Foldr2FANotSupportedException error = new Foldr2FANotSupportedException(R.string.MESSAGE_FEATURE_NOT_SUPPORTED_SHARED_MODE);
            DialogUtils.showError(getActivity(), error);
            if (callback != null) callback.twofactorChallengeIsNotSupported(error);
            return;
        }
        final String serverAddress = loginDetails.getServer();
        final boolean allowInsecure = loginDetails.isAllowInsecureCertificate();
        dismissBusyProgressDialog(); // Just in case the busy dialog is showing
        ReachabilityClient.retrieveSignInMechanisms(getActivity(), serverAddress, allowInsecure, new FoldrSignInMechanismsInterface() {
            @Override
            public void onSuccess(FoldrSignInMechanisms mechanisms) {
                // Arguments: do not remove the previous fragment, triggered by an auth challenge,
                // not adding an account.
                if (mechanisms.isSupportsWebSignIn()) {
                    showWebSignIn(loginDetails, false, true, false);
                }
                else {
                    if (!exception.isProviderSupportedForLegacy()) {
                        // Legacy 2FA is not available for this provider
                        Foldr2FANotSupportedException error = new Foldr2FANotSupportedException(R.string.CANCELLED_2FA_BAD_PROVIDER);
                        DialogUtils.showError(getActivity(), error);
                        if (callback != null) callback.twofactorChallengeIsNotSupported(error);
                        return;
                    }
                    // Since the server supports Legacy 2FA we must go and ask the user for one-time password
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("challenge", exception);
                    Fragment scr = new Login2FAChallengeFragment();
                    scr.setArguments(bundle);
                    addFragment(scr);
                }
            }
        });
    }

    /**
     * The triggeredByAuthChallenge flag is stored under "isTriggeredByAuthChallenge". The server,
     * username and certificate setting come from loginDetails.
     */
    protected void showWebSignIn(FoldrLogin loginDetails, boolean removePreviousFragment, boolean triggeredByAuthChallenge, boolean addingAccount) {
        Fragment scr = new WebSignInFragment();
        Bundle bundle = new Bundle();
        // removePreviousFragment travels under the key "fromServerAddressScreen"; the 2FA flows
        // pass false.
        bundle.putBoolean("fromServerAddressScreen", removePreviousFragment);
        bundle.putBoolean("addingAccount", addingAccount);
        bundle.putBoolean("allowInsecure", loginDetails.isAllowInsecureCertificate());
        bundle.putString("serverAddress", loginDetails.getServer());
        bundle.putString("username", loginDetails.getUsername());
        bundle.putBoolean("isTriggeredByAuthChallenge", triggeredByAuthChallenge);
        scr.setArguments(bundle);
        addFragment(scr);
    }

    /**
     * Unlike web sign-in, the whole login is passed as a single parcelable under "account" rather
     * than as separate fields.
     */
    protected void showLegacySignIn(FoldrLogin loginDetails, boolean removePreviousFragment, boolean addingAccount) {
        Fragment scr = new LegacySignInFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("account", loginDetails);
        bundle.putBoolean("addingAccount", addingAccount);
        bundle.putBoolean("fromServerAddressScreen", removePreviousFragment);
        scr.setArguments(bundle);
        addFragment(scr);
    }

    /**
     * Defaults to popping only when this fragment is visible.
     */
    protected void popFragments(int numberOfFragments) {
        this.popFragments(numberOfFragments, false);
    }

    /**
     * When the fragment is not visible and popInvisible is false, nothing is popped and
     * getActivity() is never cast.
     */
    protected void popFragments(int numberOfFragments, boolean popInvisible) {
        // If popping fragments when they're not visible is allowed
        // we will pop the specified number of fragments, otherwise
        // we'll first check if the calling fragment is visible.
        if (popInvisible || this.isVisible())
            ((FoldrBaseActivity)getActivity()).popFragments(numberOfFragments);
    }

    protected void popFragment() {
        this.popFragment(false);
    }

    protected void popFragment(boolean popInvisible) {
        // If popping fragments when they're not visible is allowed
        // we will pop the fragment, otherwise
        // we'll first check if the calling fragment is visible.
        if (popInvisible || this.isVisible())
            ((FoldrBaseActivity)getActivity()).popFragment();
    }

    /**
     * The fragment is silently dropped when this fragment is not visible, so previews and 2FA
     * screens started from a hidden or detached fragment do nothing. Because of that check, the
     * cast only runs while the fragment is shown.
     */
    protected void addFragment(Fragment fragment) {
        if (this.isVisible()) ((FoldrBaseActivity)getActivity()).addFragment(fragment);
    }

    /**
     * Casts without a visibility check, so it must be called while attached to a
     * FoldrBaseActivity.
     */
    protected void setMainMenuItemIsVisible(boolean visible) {
        ((FoldrBaseActivity)getActivity()).setMainMenuItemIsVisible(visible);
    }

    /**
     * Asks the host activity, whereas the 2FA methods call AppMode.isAppModeShared with the
     * activity directly.
     */
    protected boolean isAppModeShared() {
        return ((FoldrBaseActivity)getActivity()).isAppModeShared();
    }

    protected AppMode getAppMode() {
        return ((FoldrBaseActivity)getActivity()).getAppMode();
    }

    /**
     * The default lets the back key pop this fragment; subclasses return false to block it.
     */
    @Override
    public boolean allowPopOnBackKey() {
        return true;
    }

}
