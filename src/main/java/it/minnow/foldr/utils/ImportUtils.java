/*
 * Turns data shared into the app by an Android intent into saved files. extractImportData sorts
 * the intent into Uris, HTML or plain text and reports it to a handler, and processImportData then
 * routes it to importUris or importText. Both routes first ask whether to save on the device or
 * upload to a chosen folder, then check that destination for a name clash. Device saves are copied
 * into a scratch file and recorded in the local database; uploads are passed to UploadsManager.
 * Each step runs from a dialog callback, so the flow is a chain of listeners rather than a
 * sequence of calls, and a clash restarts it from the destination dialog.
 */
package it.minnow.foldr.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.minnow.foldr.R;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.interfaces.FoldrChooseFolderListener;
import it.minnow.foldr.interfaces.FoldrCreateDirectoryListener;
import it.minnow.foldr.interfaces.FoldrFileCopyInterface;
import it.minnow.foldr.interfaces.FoldrImportDataHandler;
import it.minnow.foldr.interfaces.FoldrImportDestinationHandler;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.BadgeManager;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.managers.UploadsManager;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrWeblink;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.shares.ChooseDestinationDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CancellationException;

/**
 * Has no fields and every member is static, so state passes between steps only through parameters
 * and the finals captured by the anonymous listeners.
 */
public class ImportUtils {
    /**
     * Imports only the first non-null source: Uris win over HTML, and HTML wins over plain text. A
     * call with both a Uri list and text imports only the Uris. When all three are null, it just
     * logs.
     */
    public static void processImportData(final FoldrTabActivity tabActivity,
                                         final FoldrShare share, final ArrayList<Uri> uris,
                                         final String html, final String text) {
        if (uris != null) {
            importUris(tabActivity, share, uris);
        } else if (html != null) {
            importText(tabActivity, share, true, html);
        } else if (text != null) {
            importText(tabActivity, share, false, text);
        } else {
            Logger.d("Foldr", "There is no data to import");
        }
    }

    /**
     * Calls exactly one handler method per invocation. A null intent returns right after
     * onNoImportData. Otherwise one of onImportHtml, onImportText or onImportUris fires and sets
     * processed, or the final check falls back to onNoImportData.
     */
    public static void extractImportData(final Intent intent, final FoldrImportDataHandler handler) {
        boolean processed = false;

        if (intent == null) {
            Logger.d("Foldr", "FoldrImport: NULL intent - nothing to import");
            handler.onNoImportData();
            return;
        }

        final String action = intent.getAction();
        final String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
            Logger.d("Foldr", "FoldrImport: ACTION_SEND received: " + type);
            // EXTRA_HTML_TEXT is only read on Jelly Bean or later. On an older device a
            // "text/html" share fails both this test and the "text/plain" test, so it is treated
            // as a stream share below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && TextUtils.equals(type, "text/html")) {
                Logger.d("Foldr", "HANDLE html");
                final String html = intent
                        .getStringExtra(Intent.EXTRA_HTML_TEXT);
                // A missing HTML extra does not fall back to EXTRA_TEXT. The branch leaves
                // processed false, and the caller gets onNoImportData.
                if (html != null) {
                    handler.onImportHtml(html);
                    processed = true;
                }
            } else if (TextUtils.equals(type, "text/plain")) {
                Logger.d("Foldr", "HANDLE Text");
                final String text = intent
                        .getStringExtra(android.content.Intent.EXTRA_TEXT);
                if (text != null) {
                    handler.onImportText(text);
                    processed = true;
                }
            } else {
                // Any type other than HTML or plain text, including a null type, is read as a
                // single stream. The Uri is wrapped in a one-element list so the handler receives
                // the same shape as for ACTION_SEND_MULTIPLE.
                final Uri uri = intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
                Logger.d("Foldr", "HANDLE uri");
                if (uri != null) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(uri);
                    handler.onImportUris(uris);
                    processed = true;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Logger.d("Foldr", "FoldrImport: ACTION_SEND_MULTIPLE received");

            // The MIME type is not checked for multiple shares; any list of streams is accepted as
            // it is.
            final ArrayList<Uri> uris = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                handler.onImportUris(uris);
                processed = true;
            }
        }

        if (!processed) {
            Logger.d("Foldr", "FoldrImport: Not an intent we can use");
            handler.onNoImportData();
        }
    }

    /**
     * Drives the text and HTML import. It shows the destination dialog, asks for a filename, and
     * checks for a clash. It then writes the text to a scratch file and either records it on the
     * device or uploads it. Any clash shows an error whose dismissal calls importText again, so
     * the user starts over from the destination dialog.
     */
    private static void importText(final FoldrTabActivity tabActivity,
                                   final FoldrShare share, final boolean isHtml,
                                   final String text) {
        // String.matches must match the whole text, so only a lone URL counts as a link. Text with
        // a word before the URL, or a URL ending in a period, is saved as a .txt file instead.
        // HTML is never treated as a link.
        final boolean isLink = !isHtml && text.matches("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

        showImportDestinationDialog(tabActivity, isHtml,
                new FoldrImportDestinationHandler() {
                    @Override
                    public void onCancel() {
                        Logger.d("Foldr", "User has canceled saving text/html");
                    }

                    @Override
                    public void onSaveToMyDevice() {
                        Logger.d("Foldr", "Saving text/html to My Device");

                        // promptFilename chooses the default extension from these flags (.html,
                        // .url or .txt). It calls onFilenameEntered only for a non-empty cleaned
                        // name.
                        promptFilename(tabActivity, isLink, isHtml, new FoldrCreateDirectoryListener() {
                            @Override
                            public void onFilenameEntered(final String filename) {
                                // A device save checks the name against the local database, not
                                // against the files on disk.
                                if (DatabaseUtils.databaseContainsFilename(tabActivity, filename)) {
                                    final String title = tabActivity.getString(R.string.WHOOPS);
                                    final String message = LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.MESSAGE_ITEM_EXISTS, "name", filename);

                                    // If DialogUtils.showError returns no dialog, no dismiss
                                    // listener is attached and the import simply ends here.
                                    final Dialog dialog = DialogUtils.showError(tabActivity, title, message, null);
                                    if (dialog != null) {
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Restarts from the destination dialog, so the user
                                                // can pick another destination or enter another
                                                // name.
                                                importText(tabActivity, share, isHtml, text);
                                            }
                                        });
                                    }
                                } else {
                                    final File scratchFile = writeScratchFile(tabActivity, filename, isLink, text);
                                    if (scratchFile == null) {
                                        showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
                                    } else {
                                        // The scratch file goes through the same path as a shared
                                        // file Uri. Because its scheme is file,
                                        // getImportFileFromUri skips the content-copy branch.
                                        final Uri uri = Uri.fromFile(scratchFile);

                                        saveFileToMyDevice(tabActivity, share, uri);
                                    }
                                }
                            }

                            @Override
                            public void onError(final int errorCode, final Exception exception) {
                                Logger.d("Foldr", "User has canceled saving text/html");
                                showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
                            }
                        });
                    }

                    @Override
                    public void onSaveToFoldr(final FoldrShare destShare,
                                              final FoldrFile destDirectory, final ArrayList<FoldrFile> destContents) {
                        Logger.d("Foldr", "Saving text/html to Foldr");

                        promptFilename(tabActivity, isLink, isHtml, new FoldrCreateDirectoryListener() {
                            @Override
                            public void onFilenameEntered(final String filename) {
                                // Compares names case-insensitively against the folder listing
                                // captured when the folder was chosen. "Notes.txt" therefore
                                // clashes with "notes.txt".
                                for (final FoldrFile file : destContents) {
                                    if (filename.equalsIgnoreCase(file.getName())) {
                                        Logger.d("Foldr", "Not a suitable destination to save our import files");
                                        final String message = LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.MESSAGE_ITEM_EXISTS, "name", file.getName());

                                        final Dialog dialog = DialogUtils.showError(tabActivity, tabActivity.getString(R.string.WHOOPS), message, null);
                                        if (dialog != null) {
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    importText(tabActivity, share, isHtml, text);
                                                }
                                            });
                                        }

                                        // Stops at the first clash. The dismiss listener above
                                        // resumes the flow, and nothing is written or uploaded on
                                        // this pass.
                                        return;
                                    }
                                }

                                final File scratchFile = writeScratchFile(tabActivity, filename, isLink, text);
                                if (scratchFile == null) {
                                    showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
                                } else {
                                    // A null directory gives UploadsManager a null destination
                                    // path.
                                    final String destPath = destDirectory == null ? null : destDirectory.getPath();

                                    // Passes no replacement name and overwrite false; the clash
                                    // check above has already ruled out an existing name in the
                                    // listing.
                                    UploadsManager.uploadFile(tabActivity, destShare, destPath, scratchFile, null, false);
                                }
                            }

                            @Override
                            public void onError(final int errorCode, final Exception exception) {
                                Logger.d("Foldr", "User has canceled saving text/html");
                                showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
                            }
                        });
                    }
                });
    }

    /**
     * Builds the on-disk file for imported text. A link becomes a FoldrWeblink scratch file;
     * anything else is written as-is to a scratch file named after filename. Returns null when the
     * file cannot be created or written, and callers test for null.
     */
    private static File writeScratchFile(final Context context, final String filename,
                                         final boolean isLink, final String text) {
        if (isLink) {
            final FoldrWeblink weblink = new FoldrWeblink(filename, text);

            return weblink.createScratchFile(context);
        } else {
            final File scratchFile = FileUtils.createScratchFile(context, filename);
            // A null scratch file skips the write and is returned as null. A failed write shows an
            // error here and also returns null.
            if (scratchFile != null && !FileUtils.writeToFile(scratchFile, text)) {
                showError(context, R.string.FAILED_TO_SAVE_FILE);
                return null;
            }

            return scratchFile;
        }
    }

    /**
     * Drives the Uri import. The device path checks every name before saving any, so either
     * nothing is saved or every Uri is attempted. The upload path hands the list to saveToFoldr,
     * which works through it one Uri at a time.
     */
    private static void importUris(final FoldrTabActivity tabActivity, final FoldrShare share, final ArrayList<Uri> uris) {
        showImportDestinationDialog(tabActivity, uris, new FoldrImportDestinationHandler() {
            @Override
            public void onCancel() {
                Logger.d("Foldr", "Import data has been canceled");
            }

            @Override
            public void onSaveToMyDevice() {
                Logger.d("Foldr", "Import data to be saved to My Device");

                /* Are any of the file names taken? */
                for (Uri uri : uris) {
                    // For content Uris this check already copies each stream into a scratch file,
                    // and saveFileToMyDevice copies it again. A Uri that cannot be resolved gives
                    // null and is not treated as a clash.
                    final File file = getImportFileFromUri(tabActivity, uri, null);
                    if (file != null && DatabaseUtils.databaseContainsFilename(tabActivity, file.getName())) {
                        final String title = tabActivity.getString(R.string.WHOOPS);
                        final String message = LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.MESSAGE_ITEM_EXISTS, "name", file.getName());

                        final Dialog dialog = DialogUtils.showError(tabActivity, title, message, null);
                        if (dialog != null) {
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    importUris(tabActivity, share, uris);
                                }
                            });
                        }

                        // Leaves after the first clash without saving anything. Dismissing the
                        // error calls importUris again with the same unmodified list.
                        return;
                    }
                }

                // Reached only when no name clashed, so each Uri is now saved independently, and
                // one failure does not stop the rest.
                for (final Uri uri : uris) {
                    saveFileToMyDevice(tabActivity, share, uri);
                }
            }

            @Override
            public void onSaveToFoldr(final FoldrShare destShare, final FoldrFile destDirectory, final ArrayList<FoldrFile> destContents) {
                Logger.d("Foldr", "Import data to be saved to Foldr on Share: " + destShare.getId() + " directory: " + destDirectory);

                // saveToFoldr removes entries from uris as it goes, so this list is consumed by
                // the upload.
                saveToFoldr(tabActivity, uris, destShare, destDirectory, destContents);
            }
        });
    }

    /**
     * Uploads the Uris one at a time, as a recursive queue over the list. A free name uploads at
     * once and recurses straight away. A clash pauses the queue on a dialog offering Cancel,
     * Overwrite or Rename, and that dialog's dismissal resumes it. An empty or null list ends the
     * chain.
     */
    private static void saveToFoldr(final FoldrTabActivity tabActivity, final ArrayList<Uri> uris,
                                    final FoldrShare destShare, final FoldrFile destDirectory,
                                    final ArrayList<FoldrFile> destContents) {
        if (uris == null || uris.size() == 0) {
            /* Done */
            Logger.d("Foldr", "No more import data to be saved");
            return;
        }

        // Removing the head mutates the caller's list. This is how the recursion advances, and it
        // also means the list is empty once the chain finishes.
        final Uri uri = uris.remove(0);
        final File importFile = getImportFileFromUri(tabActivity, uri, null);

        boolean exists = false;
        for (final FoldrFile file : destContents) {
            // A Uri that cannot be resolved is never marked as a clash. saveFileToFoldr then fails
            // to resolve it too and shows the save-failed error.
            if (importFile != null && file.getName().equalsIgnoreCase(importFile.getName())) {
                exists = true;
            }
        }

        if (!exists) {
            // Without a clash the file is queued for upload and the next Uri is handled
            // immediately, with no dialog in between.
            saveFileToFoldr(tabActivity, destShare, destDirectory, uri, null, false);

            saveToFoldr(tabActivity, uris, destShare, destDirectory, destContents);
        } else {
            /* File name is taken... */
            final String title = tabActivity.getString(R.string.WHOOPS);
            final String message = LocaliseManager.LocaliseUsingKeyValue(tabActivity, R.string.MESSAGE_SAVE_ITEM_EXISTS, "name", importFile.getName());

            final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            // Cancel only skips this file; the dismiss listener below still moves on to the rest
            // of the list.
            builder.setNegativeButton(R.string.CANCEL, null);
            builder.setPositiveButton(R.string.OVERWRITE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uploads under the existing name with overwrite set.
                    saveFileToFoldr(tabActivity, destShare, destDirectory, uri, null, true);
                }
            });

            /* Rename automatically */
            builder.setNeutralButton(R.string.RENAME, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // FileUtils picks a name not taken in destContents. That name is used both for
                    // the scratch copy of a content Uri and as the upload name.
                    final String newFileName = FileUtils.getRenamedFilename(importFile.getName(), destContents);

                    Logger.d("Foldr", "Assigning new name of: " + newFileName);

                    saveFileToFoldr(tabActivity, destShare, destDirectory, uri, newFileName, false);
                }
            });

            final AlertDialog alertDialog = builder.create();
            if (alertDialog != null) {
                // Dismissal follows each of the three buttons and a cancel, so the queue resumes
                // exactly once per clash whatever the user chose.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        saveToFoldr(tabActivity, uris, destShare, destDirectory, destContents);
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Destination choice for text and HTML. Upload opens the folder chooser, and Save to My Device
     * goes straight to the handler. Only a cancel (back key or touch outside) reaches
     * handler.onCancel; button clicks dismiss without cancelling.
     */
    private static void showImportDestinationDialog(final FoldrTabActivity tabActivity, final boolean isHtml, final FoldrImportDestinationHandler handler) {
        final String title = tabActivity.getString(R.string.OPEN_FILE);
        final String message = tabActivity.getString(R.string.MESSAGE_IMPORT);

        final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.UPLOAD, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The handler's onSaveToFoldr is called later, from the folder chooser, once a
                // folder is picked.
                chooseImportFolder(tabActivity, isHtml, handler);
            }
        });

        builder.setNegativeButton(R.string.SAVE_TO_MY_DEVICE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                handler.onSaveToMyDevice();
            }
        });

        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null) {
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    handler.onCancel();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Same choice as the text variant, with the title pluralised for more than one Uri. A list of
     * exactly one shows OPEN_FILE and any other size shows OPEN_FILES.
     */
    private static void showImportDestinationDialog(final FoldrTabActivity tabActivity, final ArrayList<Uri> uris, final FoldrImportDestinationHandler handler) {
        final String title = uris.size() == 1 ? tabActivity.getString(R.string.OPEN_FILE) : tabActivity.getString(R.string.OPEN_FILES);
        final String message = tabActivity.getString(R.string.MESSAGE_IMPORT);

        final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.UPLOAD, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();

                // Upload opens the folder chooser; onSaveToFoldr runs only after a folder is
                // selected there.
                chooseImportFolder(tabActivity, uris, handler);
            }
        });

        builder.setNegativeButton(R.string.SAVE_TO_MY_DEVICE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();

                handler.onSaveToMyDevice();
            }
        });

        // Set up the cancel handler
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null) {
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    handler.onCancel();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Opens the folder chooser for a Uri import. Picking a folder dismisses the chooser and passes
     * the share, directory and its listing to handler.onSaveToFoldr. Cancelling shows an error and
     * ends the import without calling handler.onCancel.
     */
    private static void chooseImportFolder(final FoldrTabActivity tabActivity, final ArrayList<Uri> uris, final FoldrImportDestinationHandler handler) {
        final ChooseDestinationDialog dialog = new ChooseDestinationDialog();
        dialog.setListener(new FoldrChooseFolderListener() {
            @Override
            public void onCancel() {
                Logger.d("Foldr", "Canceled import");

                dialog.dismiss();

                // A single Uri reports the cancel as a failed save; two or more report it as
                // cancelled.
                final int errorString = uris.size() == 1 ? R.string.FAILED_TO_SAVE_FILE : R.string.CANCELLED;
                DialogUtils.showError(tabActivity, errorString);
            }

            @Override
            public boolean onSelectedFolder(final FoldrShare share, final FoldrFile directory, final ArrayList<FoldrFile> contents) {
                Logger.d("Foldr", "Chosen destination: " + directory);

                dialog.dismiss();

                // contents becomes destContents, the listing used for the clash checks.
                handler.onSaveToFoldr(share, directory, contents);

                // Returning true accepts the selection.
                return true;
            }
        });

        final String importTitle = tabActivity.getString(R.string.SELECT_A_FOLDER);
        final String importButtonText = tabActivity.getString(R.string.SAVE);

        dialog.setChooseFolderTitle(importTitle);
        dialog.setChooseFolderButtonText(importButtonText);

        dialog.show(tabActivity.getFragmentManager(), "SharesDialog");
    }

    /**
     * Folder chooser for a text or HTML import. It works like the Uri variant, except that a
     * cancel always shows CANCELLED.
     */
    private static void chooseImportFolder(final FoldrTabActivity tabActivity, final boolean isHtml, final FoldrImportDestinationHandler handler) {
        final ChooseDestinationDialog dialog = new ChooseDestinationDialog();
        dialog.setListener(new FoldrChooseFolderListener() {
            @Override
            public void onCancel() {
                Logger.d("Foldr", "Canceled import");

                dialog.dismiss();

                // Cancelling here ends the import; handler.onCancel is not called.
                DialogUtils.showError(tabActivity, R.string.CANCELLED);
            }

            @Override
            public boolean onSelectedFolder(final FoldrShare share, final FoldrFile directory, final ArrayList<FoldrFile> contents) {
                Logger.d("Foldr", "Destination is okay... saving to folder");

                dialog.dismiss();

                handler.onSaveToFoldr(share, directory, contents);

                return true;
            }
        });

        final String importTitle = tabActivity.getString(R.string.SELECT_A_FOLDER);

        final String importButtonText = tabActivity.getString(R.string.SAVE);

        dialog.setChooseFolderTitle(importTitle);
        dialog.setChooseFolderButtonText(importButtonText);

        dialog.show(tabActivity.getFragmentManager(), "SharesDialog");
    }

    /**
     * Copies one shared item into the "import" scratch folder and records it in the local database
     * under the given share. A null share is stored as share id "-1". Any failure shows the
     * save-failed message; a failure after the copy also deletes the copy.
     */
    private static void saveFileToMyDevice(final FoldrTabActivity tabActivity,
                                           final FoldrShare share, final Uri uri) {
        final File importFile = getImportFileFromUri(tabActivity, uri, null);
        if (importFile == null) {
            showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
            return;
        }

        // The copy keeps the import file's name inside an "import" subfolder of the scratch area.
        final File destinationFile = FileUtils.createScratchFile(tabActivity, "import" + File.separator + importFile.getName());
        if (destinationFile == null) {
            Logger.e("Foldr", "Failed to save scratch file: " + importFile.getPath());
            showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
            return;
        }

        final String type = FileUtils.getFileExtension(importFile.getName());
        // A name with no extension gives a null type, which is mapped to "" before the MIME
        // lookup.
        final String mime = MimeMap.getMimeType(type == null ? "" : type);

        FileUtils.copyFile(importFile, destinationFile, new FoldrFileCopyInterface() {
            @Override
            public void onSuccess() {
                try {
                    // With no share, the record is stored under the id "-1".
                    final String shareId = (share == null ? "-1" : share.getStringId());

                    FoldrItemDao.saveFile(tabActivity, importFile, destinationFile, shareId, mime);

                    Logger.d("Foldr", "Successfully saved: " + importFile.getName());

                    // The new-files badge is only incremented after the database record has been
                    // saved.
                    BadgeManager.incrementNumberOfNewMyDeviceFiles(tabActivity);
                } catch (Exception e) {
                    Logger.e("Foldr", "Failed to save file: " + importFile.getName(), e);

                    // A database failure leaves no record, so the copy is deleted.
                    if (!destinationFile.delete()) {
                        /* Couldn't remove partial file; Report an error... */
                        Logger.e("Foldr", "Failed to delete file: " + importFile.getPath());
                    }

                    showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
                }
            }

            @Override
            public void onError(final Exception e) {
                Logger.e("Foldr", "Failed to save file: " + importFile.getName(), e);

                showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
            }
        });
    }

    /**
     * Resolves the Uri to a local file and hands it to UploadsManager. A non-null filename renames
     * the scratch copy of a content Uri and is passed on as the upload name. overwrite is true
     * only for the Overwrite choice in saveToFoldr.
     */
    private static void saveFileToFoldr(final FoldrTabActivity tabActivity, final FoldrShare share,
                                        final FoldrFile directory, final Uri uri, final String filename,
                                        final boolean overwrite) {
        final File importFile = getImportFileFromUri(tabActivity, uri, filename);
        if (importFile == null) {
            showError(tabActivity, R.string.FAILED_TO_SAVE_FILE);
            return;
        }

        // A null directory is passed on as a null destination path.
        final String destPath = (directory == null ? null : directory.getPath());

        Logger.d("Foldr", "FoldrImport: File: " + importFile.getAbsolutePath());

        UploadsManager.uploadFile(tabActivity, share, destPath, importFile, filename, overwrite);
    }

    /**
     * Resolves a Uri to a local File. Content Uris are always copied into a scratch file; other
     * schemes return FileChooser's result as is, which may be null. Any exception, including a Uri
     * with no scheme failing the equals call, is logged and turns into null.
     */
    private static File getImportFileFromUri(final Context context, final Uri uri, final String filename) {
        File importFile = null;
        String name = null;

        try {
            importFile = FileChooser.getImportFilename(context, uri);

            // Only content Uris are copied; the name given to the copy is chosen just below.
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                /* fallback to saving as a file */
                if (filename != null) {
                    // The name is taken from the caller's filename first, then from FileChooser's
                    // file, then from a generated name.
                    name = filename;
                } else {
                    if (importFile != null) {
                        name = importFile.getName();
                    } else {
                        // The generated name is "import-" followed by the current time in
                        // milliseconds.
                        name = "import-" + (new Date()).getTime();
                    }
                }

                // Replaces FileChooser's result with the scratch copy, so callers always get a
                // readable local file for content Uris.
                importFile = getImportFileFromContentUri(context, uri, name);
            }
        } catch (final Exception e) {
            Logger.e("Foldr", "FoldrImport: Failed to extract import file uri: " + uri, e);
            importFile = null;
        }

        return importFile;
    }

    /**
     * Streams a content Uri into a scratch file named after filename. It returns null if the
     * stream cannot be opened, or if creating or copying the file throws.
     */
    private static File getImportFileFromContentUri(final Context context, final Uri uri, final String filename) {
        File scratch = null;
        InputStream inputStream = null;

        try {
            final ContentResolver cr = context.getContentResolver();

            inputStream = cr.openInputStream(uri);
            if (inputStream == null) {
                throw new Exception("Failed to open input stream");
            }

            // Only the last path segment of filename is used, so "a/b.txt" gives a scratch file
            // named "b.txt".
            scratch = FileUtils.createScratchFile(context, new File(filename).getName());
            FileUtils.copyFile(inputStream, new FileOutputStream(scratch));
        } catch (final Exception e) {
            Logger.e("Foldr", "FoldrImport: Failed to extract import file from content uri: " + uri, e);
            // On failure the input stream is closed here and the method returns null instead of a
            // partly written file.
            FileUtils.closeInputStream(inputStream);
            scratch = null;
        }

        return scratch;
    }

    /**
     * Shows errorResId under the OPEN_FILE title, which is shared by every import error in this
     * class.
     */
    private static void showError(final Context context, final int errorResId) {
        DialogUtils.showError(context, context.getString(R.string.OPEN_FILE), context.getString(errorResId), null);
    }

    /**
     * Asks the user for a filename. The cleaned, non-empty name goes to onFilenameEntered. Cancel,
     * back or an outside touch gives onError(-1, CancellationException). An empty name shows
     * ENTER_NAME, and the handler gets neither callback.
     */
    private static void promptFilename(final Context context, final boolean isLink,
                                       final boolean isHtml,
                                       final FoldrCreateDirectoryListener handler) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.FOLDR_APP_NAME);
        builder.setMessage(R.string.ENTER_NEW_NAME);

        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // HTML takes precedence over link, and anything else gets .txt.
        String name = context.getString(R.string.FILENAME);
        if (isHtml) {
            name = name + ".html";
        } else if (isLink) {
            name = name + ".url";
        } else {
            name = name + ".txt";
        }

        input.setText(name);
        /* Set the selection to be everything apart from the extension */
        input.setSelection(0, context.getString(R.string.FILENAME).length());
        // filenameWatcher from FileUtils checks the text as it is typed, and fileNameFromString
        // cleans it again when OK is pressed.
        input.addTextChangedListener(FileUtils.filenameWatcher(input));

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissKeyboard(context, input);

                final String name = FileUtils.fileNameFromString(input.getText().toString());
                // A name that is empty after cleaning shows an error; the dialog still closes, so
                // the import stops here.
                if (TextUtils.isEmpty(name)) {
                    DialogUtils.showError(context, context.getString(R.string.ENTER_NAME));
                } else {
                    handler.onFilenameEntered(name);
                }
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissKeyboard(context, input);

                // Both the Cancel button and a cancel of the dialog report the same
                // CancellationException, so callers treat them the same way.
                handler.onError(-1, new CancellationException());
            }
        });

        final AlertDialog dialog = builder.create();
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    DialogUtils.dismissKeyboard(context, input);

                    handler.onError(-1, new CancellationException());
                }
            });

            /* Set keyboard to be always shown */
            final Window window = dialog.getWindow();
            if (window != null) {
                // Opens the soft keyboard together with the dialog so the preselected name can be
                // typed over straight away.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

            dialog.show();
        }
    }
}
