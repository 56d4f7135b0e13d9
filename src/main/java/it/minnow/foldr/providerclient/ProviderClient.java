/*
 * Starts the system document picker and hands its result to a background worker, OpenFileChooser
 * and ProcessResult being the two ends of one activity-result round trip keyed by
 * PROVIDER_CLIENT_REQUEST_CODE.
 */
package it.minnow.foldr.providerclient;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;

/**
 * Lets the user pick files from other DocumentProviders and uploads them to Foldr
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ProviderClient
{
    /**
     * Request code given to startActivityForResult; the activity receives the picker's result
     * tagged with this value.
     */
    public static final int PROVIDER_CLIENT_REQUEST_CODE = 16;

    public static void OpenFileChooser(FoldrTabActivity tabActivity) {
        Logger.d("Foldr", "ProviderClient::OpenFileChooser: Opening file chooser...");

        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Openable limits choices to documents that can be opened as streams, any MIME type is
            // accepted, and several files may be picked at once.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            tabActivity.startActivityForResult(intent, PROVIDER_CLIENT_REQUEST_CODE);
        } catch(Exception e) {
            // A failure to launch the picker, for example when no app handles the intent, is only
            // logged.
            Logger.e("Foldr", "ProviderClient::OpenFileChooser: Failed to open picker. Error=" + e.getMessage());
        }
    }

    public static void ProcessResult(final FoldrTabActivity tabActivity, final FoldrShare share, final String serverDirectory, final Intent resultData) {
        Logger.d("Foldr", "ProviderClient::ProcessResult: Processing results...");
        if(resultData == null) {
            Logger.e("Foldr", "ProviderClient::ProcessResult: Cannot process null result");
        } else {
            Runnable processingRunnable = new Runnable() {
                @Override
                public void run() {
                    ProviderClientUtils.processResult(tabActivity, share, serverDirectory, resultData);
                }
            };
            // Processing copies each file and waits on user input, so it runs on a new thread;
            // ProviderClientUtils posts its own dialogs back for display.
            Thread processingThread = new Thread(processingRunnable);
            processingThread.start();
        }
    }
}
