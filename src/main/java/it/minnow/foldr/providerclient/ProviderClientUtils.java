/*
 * Copies documents picked in the system picker into local scratch files and queues each one for
 * upload. processResult walks the single URI or the ClipData list and passes each URI to
 * processUri, which queries it. processCursor then checks the display name, and processCursorFile
 * opens the content, copies it through copyFileLocally under a cancellable progress dialog, and
 * hands the scratch file to UploadsManager.uploadFile. Because this runs on a background thread,
 * all dialog work is posted through mitUtils.runAfterDelay, and the static copyProgressDialog is
 * the state shared between showing and dismissing progress. A failure within one file shows its
 * own error and lets the rest continue, while an exception out of processUri stops the remaining
 * batch.
 */
package it.minnow.foldr.providerclient;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FileCopyProgressInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.FileUtils;
import it.minnow.foldr.utils.mitUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CancellationException;

@TargetApi(Build.VERSION_CODES.KITKAT)
class ProviderClientUtils
{
    /**
     * Assigned by the posted show task and cleared by the posted dismiss task.
     */
    private static ProgressDialog copyProgressDialog;

    static void processResult(final FoldrTabActivity tabActivity, final FoldrShare foldrShare,
                              final String moveToServerPath, Intent intent) {
        try {
            // A single pick sets the intent data; a multi-pick leaves it null and supplies
            // ClipData instead.
            Uri singleUri = intent.getData();
            if(singleUri != null) {
                Logger.i("Foldr", "ProviderClientUtils::processResult: Processing single file");
                processUri(tabActivity, foldrShare, moveToServerPath, singleUri);
            } else {
                // Use EXTRA_ALLOW_MULTIPLE to allow the user to select multiple files
                ClipData clips = intent.getClipData();
                if(clips == null) {
                    throw new Exception("No files in the result metadata.");
                }

                int itemCount = clips.getItemCount();
                Logger.i("Foldr", "ProviderClientUtils::processResult: Processing " + itemCount + " files");

                for(int i = 0; i < itemCount; i++) {
                    ClipData.Item item = clips.getItemAt(i);
                    if(item == null) {
                        // A null item, or an exception from processUri, aborts the remaining items
                        // and produces one generic error dialog.
                        throw new Exception("Cannot process null item.");
                    }

                    processUri(tabActivity, foldrShare, moveToServerPath, item.getUri());
                }
            }
        } catch(Exception e) {
            Logger.e("Foldr", "ProviderClientUtils::processResult: Failed to process result. Error=" + e.getMessage());
            showError(tabActivity, null, tabActivity.getString(R.string.ERROR_GENERIC));
        }
    }

    private static void processUri(final FoldrTabActivity tabActivity, final FoldrShare foldrShare, final String moveToServerPath, Uri uri) throws Exception {
        // The query, since it only applies to a single document, will only return one row. There's no need to filter, sort, or select fields,
        // since we want all fields for one document.
        try
        {
            // Every exception here, including a null uri or cursor, is rewrapped with the uri in
            // its message and rethrown to processResult.
            if(uri == null) {
                throw new Exception("cannot process a null uri");
            }

            ContentResolver contentResolver = tabActivity.getContentResolver();
            Cursor cursor = contentResolver.query(uri, /* projection */ null, /* selection */ null, /* selectionArgs */ null,
                    /* sortOrder */ null, /* cancellationSignal */ null);

            if(cursor == null)
            {
                throw new Exception("cannot process a null cursor");
            }
            else
            {
                // moveToFirst() returns false if the cursor has 0 rows.  Very handy for "if there's anything to look at, look at it" conditionals.
                if (cursor.moveToFirst()) {
                    do {
                        // Each returned row is processed, though a single-document query yields
                        // one.
                        processCursor(tabActivity, foldrShare, moveToServerPath, uri, cursor);
                    } while(cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            throw new Exception("Failed to process result for uri: " + uri + ". Error=" + e.getMessage());
        }
    }

    private static void processCursor(final FoldrTabActivity tabActivity, final FoldrShare foldrShare, final String moveToServerPath, final Uri uri, final Cursor cursor) {
        try
        {
            // The size may be null and is only logged; a null display name means getCursorValue
            // failed, and the file is rejected.
            String strSize = getCursorValue(cursor, OpenableColumns.SIZE);
            String strFileName = getCursorValue(cursor, OpenableColumns.DISPLAY_NAME);

            if(strFileName == null) {
                throw new Exception("The cursor has no DISPLAY_NAME.");
            }

            // Keeps only the last path segment, so "dir/../x.txt" becomes "x.txt"; names that
            // reduce to empty, "." or ".." are rejected.
            strFileName = new File(strFileName).getName();
            if(strFileName.isEmpty() || ".".equals(strFileName) || "..".equals(strFileName)) {
                throw new Exception("The cursor has an invalid DISPLAY_NAME.");
            }

            processCursorFile(tabActivity, foldrShare, moveToServerPath, uri, strFileName, strSize);
        } catch(Exception e) {
            // Catching here means one bad file shows its own error and the outer loops move on to
            // the next one.
            Logger.e("Foldr", "ProviderClientUtils::processCursor: Failed to process cursor for uri: " + uri + ". Error=" + e.getMessage());
            showError(tabActivity, null, LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.ERROR_UPLOADING_NAME, "name", uri.getPath()));
        }
    }

    private static void processCursorFile(final FoldrTabActivity tabActivity, final FoldrShare foldrShare, final String moveToServerPath, final Uri uri, String strFileName, String strSize) {
        ParcelFileDescriptor parcelFileDescriptor = null;

        try
        {
            Logger.i("Foldr", "ProviderClient::processCursorFile: Processing: " + strFileName + ", size=" + strSize);

            // Create a CancellationSignal so that we can cancel a large file copy
            final CancellationSignal cancellationSignal = new CancellationSignal();
            cancellationSignal.throwIfCanceled();

            // The dialog's Cancel button cancels this signal, which copyFileLocally checks while
            // copying.
            showProgressForFile(tabActivity, strFileName, cancellationSignal);

            // Opened read-only; the finally block closes it whatever the outcome.
            parcelFileDescriptor = tabActivity.getContentResolver().openFileDescriptor(uri, "r");
            if(parcelFileDescriptor == null)
            {
                throw new Exception("Unable to open parcel");
            }

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if(fileDescriptor == null)
            {
                throw new Exception("Unable to open file.");
            }

            String fullPath, serverDir;
            // With no server directory the path is built from the share path, e.g. share path
            // "/Docs" and "a.pdf" give "/Docs/a.pdf", and null is passed on as the upload
            // directory.
            if(moveToServerPath == null)
            {
                // We're not using a pre-allocated folder so we should build the full path here
                fullPath = foldrShare.getPath() + File.separator + strFileName;
                serverDir = null;
            }
            else
            {
                // Server directory is passed, we just append the filename
                fullPath = moveToServerPath + File.separator + strFileName;
                serverDir = moveToServerPath;
            }

            // Create a local scratch copy of the file
            File scratchFile = FileUtils.createScratchFile(tabActivity, fullPath);
            if(scratchFile == null) {
                throw new Exception("Failed to create scratch file");
            } else {
                // Delete the scratch file when the VM exits
                scratchFile.deleteOnExit();
                copyFileLocally(fileDescriptor, scratchFile, cancellationSignal);

                // Progress is dismissed before the upload is queued; if queuing throws, the catch
                // below dismisses again, which the null check in dismissCopyProgress makes
                // harmless.
                dismissCopyProgress();
                UploadsManager.uploadFile(tabActivity, foldrShare, serverDir, scratchFile, strFileName, false);
            }
        }
        catch(OperationCanceledException e)
        {
            // Has to precede the general Exception catch as a subclass of it; a user cancel shows
            // a notice titled Cancelled naming the file instead of the upload error.
            dismissCopyProgress();
            showError(tabActivity, tabActivity.getString(R.string.CANCELLED), strFileName);
        }
        catch (Exception e)
        {
            Logger.e("Foldr", "ProviderClientUtils::processCursorFile: Failed to process file: " + strFileName + ". Error=" + e.getMessage());
            dismissCopyProgress();
            showError(tabActivity, null, LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.ERROR_UPLOADING_NAME, "name", strFileName));
        }
        finally
        {
            // Close the outer file descriptor
            if(parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception e) {
                    Logger.e("Foldr", "ProviderClientUtils::processCursor: Failed to close parcel for file: " + strFileName);
                }
            }
        }
    }

    private static void copyFileLocally(FileDescriptor fileDescriptor, File destinationFile, final CancellationSignal cancellationSignal) throws Exception {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // Create file streams
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(destinationFile);

            // Copy the contents of the file - checking to see if operation is cancelled while we're copying
            FileUtils.copyFile(inputStream, outputStream, new FileCopyProgressInterface() {
                @Override
                public boolean progress(long bytesSoFar) {
                    // Abort if we've been cancelled
                    if(cancellationSignal.isCanceled()) {
                        // Returning false once the signal is cancelled is how the dialog's Cancel
                        // button reaches the copy loop, checked at each progress report.
                        return false;
                    }
                    return true;
                }
            });
            // The streams are only closed here when the copy fails
            inputStream = null;
            outputStream = null;
        } catch(CancellationException e) {
            // A CancellationException from the copy becomes OperationCanceledException, which
            // processCursorFile treats as a user cancel rather than a failure.
            throw new OperationCanceledException("Copy operation cancelled by user.");
        } catch(Exception e) {
            // Other errors are rethrown with a message prefix and reported as an upload error by
            // processCursorFile.
            throw new Exception("Failed to copy file. Error=" + e.getMessage());
        } finally {
            FileUtils.closeInputStream(inputStream);
            FileUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * Returns null, after logging, when the column is absent (index -1) or holds null, rather than
     * throwing.
     */
    private static String getCursorValue(Cursor cursor, String fieldId)
    {
        String value = null;
        try {
            int iField = cursor.getColumnIndex(fieldId);
            if (iField == -1) throw new Exception("Unknown column '" + fieldId + "'");

            if (cursor.isNull(iField))
                throw new Exception("Null value for '" + fieldId + "'");
            else
                value = cursor.getString(iField);
        } catch(Exception e) {
            Logger.e("Foldr", "ProviderClient::processCursor: failed to retrieve '" + fieldId + "'. Error=" + e.getMessage());
        }

        return value;
    }

    private static void showProgressForFile(final FoldrTabActivity tabActivity, final String fileName, final CancellationSignal cancellationSignal)
    {
        // Strings are resolved on the calling thread; only the dialog construction is posted.
        final String title = tabActivity.getString(R.string.PLEASE_WAIT);
        final String message = LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.DOWNLOAD_PREPARING_NAME, "name", fileName);

        // This may be called from a background thread
        mitUtils.runAfterDelay(true, 0, new Runnable() {
            @Override
            public void run() {
                ProviderClientUtils.copyProgressDialog = new ProgressDialog(tabActivity);
                ProviderClientUtils.copyProgressDialog.setIndeterminate(true);
                ProviderClientUtils.copyProgressDialog.setTitle(title);
                ProviderClientUtils.copyProgressDialog.setMessage(message);
                // Not cancelable by back press or outside touch, so the Cancel button is the
                // dialog's only way to stop the copy.
                ProviderClientUtils.copyProgressDialog.setCancelable(false);
                ProviderClientUtils.copyProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, tabActivity.getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only sets the signal; copyFileLocally notices it on its next
                                // progress report.
                                cancellationSignal.cancel();
                            }
                        });
                ProviderClientUtils.copyProgressDialog.show();
            }
        });
    }

    private static void dismissCopyProgress()
    {
        mitUtils.runAfterDelay(true, 0, new Runnable() {
            @Override
            public void run() {
                // The null check lets dismiss run more than once for the same file without error.
                if(ProviderClientUtils.copyProgressDialog != null) {
                    ProviderClientUtils.copyProgressDialog.dismiss();
                    ProviderClientUtils.copyProgressDialog = null;
                }
            }
        });
    }

    private static void showError(final Context context, final String title, final String message)
    {
        mitUtils.runAfterDelay(true, 0, new Runnable() {
            @Override
            public void run() {
                // Posted like the other dialog work; callers pass a null title for generic errors.
                DialogUtils.showError(context, title, message, null);
            }
        });
    }
}
